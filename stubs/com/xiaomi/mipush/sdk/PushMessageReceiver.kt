// Stand-in for Xiaomi's push SDK (com.xiaomi.mipush.sdk): turns the service's broadcasts into the
// receiver's callbacks. com.xiaomi.mipush.RECEIVE_MESSAGE with "command" (and "resultCode",
// "commandArguments" comma-separated) is a command result, without it a clicked notification
// ("content"); com.xiaomi.mipush.MESSAGE_ARRIVED ("content") a notification that arrived.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val message = MiPushMessage(intent.getStringExtra("content"))
    when (intent.action) {
      ACTION_RECEIVE_MESSAGE -> {
        val command = intent.getStringExtra("command") ?: return onNotificationMessageClicked(context, message)
        val result = MiPushCommandMessage(command, intent.getLongExtra("resultCode", 0L), intent.getStringExtra("commandArguments")?.split(","))
        onCommandResult(context, result)
        if (command == MiPushClient.COMMAND_REGISTER) onReceiveRegisterResult(context, result)
      }
      ACTION_MESSAGE_ARRIVED -> onNotificationMessageArrived(context, message)
    }
  }

  open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}

  open fun onCommandResult(context: Context, message: MiPushCommandMessage) {}

  open fun onRequirePermissions(context: Context, permissions: Array<out String>) {}

  open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}

  open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {}

  companion object {
    const val ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
    const val ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED"
  }
}

class MiPushCommandMessage(val command: String?, val resultCode: Long, val commandArguments: List<String?>?)

class MiPushMessage(val content: String?)
