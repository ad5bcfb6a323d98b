// Stand-in for vivo's push SDK (com.vivo.push): turns the service's broadcast
// (com.vivo.pushclient.action.RECEIVE, extra "event" and the message's fields) into the receiver's callbacks.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != "com.vivo.pushclient.action.RECEIVE") return
    val msgId = intent.getLongExtra("msgId", 0L)
    val notification = UPSNotificationMessage(msgId, intent.getStringExtra("title"), intent.getStringExtra("content"), intent.getStringExtra("skipContent"))
    when (intent.getStringExtra("event")) {
      "regId" -> onReceiveRegId(context, intent.getStringExtra("regId"))
      "transmission" -> onTransmissionMessage(context, UnvarnishedMessage(msgId, intent.getStringExtra("content")))
      "transmissionExpired" -> onTransmissionMessageExpired(UnvarnishedMessage(msgId, intent.getStringExtra("content")))
      "clicked" -> onNotificationMessageClicked(context, notification)
      "foreground" -> onForegroundMessageArrived(notification)
      "guideDialog" -> onNotifyGuideDialogResult(intent.getLongExtra("result", 0L).toInt())
    }
  }

  open fun onReceiveRegId(context: Context?, regId: String?) {}

  open fun onTransmissionMessage(context: Context?, message: UnvarnishedMessage?) {}

  open fun onTransmissionMessageExpired(message: UnvarnishedMessage?) {}

  open fun onNotificationMessageClicked(context: Context?, message: UPSNotificationMessage?) {}

  open fun onForegroundMessageArrived(message: UPSNotificationMessage?) {}

  open fun onNotifyGuideDialogResult(result: Int) {}
}
