// Stand-in for vivo's push SDK (com.vivo.push), the members the app calls: vivo push serves vivo
// phones only, needs the app's com.vivo.push.api_key and app_id meta-data, and gives this install
// one registration id.
package com.vivo.push

import android.content.Context
import com.vivo.push.listener.IPushQueryActionListener
import device.PushServices

class PushClient private constructor(private val context: Context) {
  private var config: PushConfig? = null
  private var turnedOn = false

  fun isSupport(): Boolean = PushServices.madeBy("vivo", "iqoo")

  fun initialize(config: PushConfig) {
    checkNotNull(PushServices.metaData(context, "com.vivo.push.api_key")) { "com.vivo.push.api_key is missing" }
    checkNotNull(PushServices.metaData(context, "com.vivo.push.app_id")) { "com.vivo.push.app_id is missing" }
    this.config = config
  }

  fun turnOnPush(listener: IPushActionListener) {
    val state = when {
      config?.agreePrivacyStatement != true -> 1002
      !isSupport() -> 101
      else -> 0
    }
    turnedOn = state == 0
    PushServices.answer { listener.onStateChanged(state) }
  }

  fun getRegId(listener: IPushQueryActionListener) {
    val regId = if (turnedOn) PushServices.regId(context, "vivo") else null
    PushServices.answer { if (regId != null) listener.onSuccess(regId) else listener.onFail(1001) }
  }

  companion object {
    /**
     * Each call builds a new PushClient in this stub, unlike vivo's SDK, which returns one shared
     * instance; config and turnedOn don't survive between calls.
     */
    @JvmStatic
    fun getInstance(context: Context): PushClient = PushClient(context.applicationContext)
  }
}

class PushConfig private constructor(val agreePrivacyStatement: Boolean) {
  class Builder {
    private var agree = false

    fun agreePrivacyStatement(agree: Boolean) = apply { this.agree = agree }

    fun build() = PushConfig(agree)
  }
}

fun interface IPushActionListener {
  fun onStateChanged(state: Int)
}
