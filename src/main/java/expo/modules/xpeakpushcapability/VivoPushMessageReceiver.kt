/*
 * Receives vivo push SDK callbacks and mostly only logs them. A foreground notification arrival is
 * also forwarded to VivoPushForegroundRuntime, which runs whatever listener is registered there,
 * if any.
 */
package expo.modules.xpeakpushcapability

import android.content.Context
import android.util.Log
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {
  override fun onReceiveRegId(context: Context?, regId: String?) {
    // Logs only whether a non-blank registration id arrived, never the id itself. The id is not
    // stored or forwarded here.
    Log.w(VIVO_PUSH_LOG_TAG, "stage=receiver event=onReceiveRegId present=${!regId.isNullOrBlank()}")
  }

  override fun onTransmissionMessage(context: Context?, message: UnvarnishedMessage?) {
    Log.w(VIVO_PUSH_LOG_TAG, "stage=receiver event=onTransmissionMessage")
  }

  override fun onTransmissionMessageExpired(message: UnvarnishedMessage?) {
    Log.w(VIVO_PUSH_LOG_TAG, "stage=receiver event=onTransmissionMessageExpired")
  }

  override fun onNotificationMessageClicked(context: Context?, message: UPSNotificationMessage?) {
    Log.w(VIVO_PUSH_LOG_TAG, "stage=receiver event=onNotificationMessageClicked")
  }

  override fun onForegroundMessageArrived(message: UPSNotificationMessage?) {
    Log.w(VIVO_PUSH_LOG_TAG, "stage=receiver event=onForegroundMessageArrived")
    // Runs after logging. When VivoPushForegroundRuntime has no listener set, this call does
    // nothing.
    VivoPushForegroundRuntime.arrived()
  }

  override fun onNotifyGuideDialogResult(result: Int) {
    Log.w(VIVO_PUSH_LOG_TAG, "stage=receiver event=onNotifyGuideDialogResult result=$result")
  }
}
