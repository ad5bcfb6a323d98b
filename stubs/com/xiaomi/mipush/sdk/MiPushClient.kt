// Stand-in for Xiaomi's push SDK (com.xiaomi.mipush.sdk), the members the app calls: MiPush serves
// Xiaomi, Redmi and POCO phones only, needs an app id and key, and answers registerPush as the SDK
// does, with a "register" command result broadcast to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.content.Intent
import device.PushServices

object MiPushClient {
  const val COMMAND_REGISTER = "register"

  @JvmStatic
  fun shouldUseMIUIPush(context: Context): Boolean = PushServices.madeBy("xiaomi", "redmi", "poco")

  /** The id this install got from its last registration; null before one. */
  @JvmStatic
  fun getRegId(context: Context): String? =
    context.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", null)

  @JvmStatic
  fun registerPush(context: Context, appId: String?, appKey: String?) {
    // Without the service's app on the phone nothing answers, as on a phone without MIUI push.
    if (!shouldUseMIUIPush(context)) return
    val registered = !appId.isNullOrBlank() && !appKey.isNullOrBlank()
    val regId = if (registered) PushServices.regId(context, "mipush") else null
    if (regId != null) context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit().putString("regId", regId).commit()
    context.sendBroadcast(
      Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.packageName)
        .putExtra("command", COMMAND_REGISTER)
        .putExtra("resultCode", if (registered) 0L else 70000001L)
        .putExtra("commandArguments", regId.orEmpty()),
    )
  }
}
