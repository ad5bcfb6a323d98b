/*
 * Receives Xiaomi push SDK callbacks and hands them to process-wide runtimes on the main thread
 * through one shared Handler. Register results, from either the registration callback or the
 * generic command callback, go to XiaomiRegistrationRuntime. Clicks go to XiaomiPushClickRuntime,
 * and notification arrivals go to XiaomiPushForegroundRuntime.
 */
package expo.modules.xpeakpushcapability

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiPushReceiver : PushMessageReceiver() {
  override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
    deliverRegister(message)
  }

  override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
    deliverRegister(message)
  }

  override fun onRequirePermissions(context: Context, permissions: Array<out String>) {}

  override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
    val content = message.content
    // The application context is captured because open runs later, after this callback has
    // returned.
    val runtimeContext = context.applicationContext
    main.post {
      XiaomiPushClickRuntime.acceptContent(content)
      XiaomiPushClickRuntime.open(runtimeContext, content)
    }
  }

  override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
    main.post { XiaomiPushForegroundRuntime.arrived() }
  }

  private fun deliverRegister(message: MiPushCommandMessage) {
    // Other commands also arrive through onCommandResult and are ignored.
    if (message.command != "register") {
      return
    }
    // The first non-blank argument is taken as the regId. resultCode is passed on unchanged, and
    // fetchXiaomiRegId treats only 0 as success.
    val regId = message.commandArguments?.firstOrNull { value -> !value.isNullOrBlank() }
    val code = message.resultCode
    main.post { XiaomiRegistrationRuntime.deliver(code, regId) }
  }

  private companion object {
    val main = Handler(Looper.getMainLooper())
  }
}
