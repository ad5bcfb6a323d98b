// Stand-in for OPPO's push SDK (com.heytap.msp.push), the members the app calls: OPPO push serves
// OPPO, realme and OnePlus phones only, takes only the app key and secret of the app's manifest,
// and gives this install one registration id.
package com.heytap.msp.push

import android.content.Context
import com.heytap.msp.push.callback.ICallBackResultService
import device.PushServices

object HeytapPushManager {
  private var initialized = false

  @JvmStatic
  fun init(context: Context, debug: Boolean) {
    initialized = true
  }

  @JvmStatic
  fun isSupportPush(context: Context): Boolean = PushServices.madeBy("oppo", "realme", "oneplus")

  @JvmStatic
  fun register(context: Context, appKey: String?, appSecret: String?, callback: ICallBackResultService?) {
    val accepted = initialized && isSupportPush(context) &&
      appKey == PushServices.metaData(context, "com.heytap.msp.push.app_key") &&
      appSecret == PushServices.metaData(context, "com.heytap.msp.push.app_secret") && appKey != null
    val regId = if (accepted) PushServices.regId(context, "opush") else null
    PushServices.answer {
      if (regId != null) callback?.onRegister(0, regId) else callback?.onError(14, "app key or secret not accepted")
    }
  }
}
