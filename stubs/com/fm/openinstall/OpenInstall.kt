// Stand-in for the openinstall SDK (com.fm.openinstall), an attribution service, the members the
// app calls. Wake-up data comes from the link the app was opened with: its "channel" query
// parameter, and the rest of its query as JSON data. Install attribution answers from the link
// that first opened this install, as the service saw it at init, and empty where there was none.
// Reports are recorded and logged.
package com.fm.openinstall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fm.openinstall.listener.AppInstallListener
import com.fm.openinstall.listener.AppWakeUpListener
import com.fm.openinstall.model.AppData
import com.fm.openinstall.model.Error
import org.json.JSONObject

object OpenInstall {
  private val main = Handler(Looper.getMainLooper())
  private var context: Context? = null
  private var configuration: Configuration? = null
  val reports = mutableListOf<String>()

  @JvmStatic fun serialEnabled(enabled: Boolean) {}

  @JvmStatic fun clipBoardEnabled(enabled: Boolean) {}

  @JvmStatic
  fun preInit(context: Context) {
    this.context = context.applicationContext
  }

  @JvmStatic
  fun init(activity: Activity, configuration: Configuration) {
    val prefs = prefs(activity)
    if (!prefs.contains("installLink")) prefs.edit().putString("installLink", activity.intent?.dataString.orEmpty()).commit()
    this.configuration = configuration
  }

  @JvmStatic
  fun getWakeUp(intent: Intent?, listener: AppWakeUpListener) {
    val link = intent?.data
    main.post { if (link == null) listener.onWakeUpFinish(null, Error(-1, "no link")) else listener.onWakeUpFinish(appData(link), null) }
  }

  @JvmStatic
  fun getInstall(listener: AppInstallListener, timeoutSeconds: Int) {
    val context = context
    main.post {
      if (context == null || configuration == null) return@post listener.onInstallFinish(null, Error(-2, "not initialized"))
      val link = prefs(context).getString("installLink", "").orEmpty()
      listener.onInstallFinish(if (link.isEmpty()) AppData(null, null) else appData(Uri.parse(link)), null)
    }
  }

  @JvmStatic
  fun reportRegister() = report("register")

  @JvmStatic
  fun reportEffectPoint(pointId: String, pointValue: Long) = report("effect $pointId=$pointValue")

  private fun report(what: String) {
    checkNotNull(configuration) { "openinstall is not initialized" }
    synchronized(reports) { reports += what }
    Log.i("OpenInstall", "report $what")
  }

  private fun prefs(context: Context) = context.getSharedPreferences("openinstall", Context.MODE_PRIVATE)

  private fun appData(link: Uri): AppData {
    val rest = JSONObject()
    link.queryParameterNames.filter { it != "channel" }.forEach { rest.put(it, link.getQueryParameter(it)) }
    return AppData(link.getQueryParameter("channel"), if (rest.length() == 0) null else rest.toString())
  }
}

class Configuration private constructor(val adEnabled: Boolean) {
  class Builder {
    private var adEnabled = false

    fun adEnabled(enabled: Boolean) = apply { adEnabled = enabled }
    fun imeiDisabled() = this
    fun macDisabled() = this
    fun imei(imei: String?) = this
    fun macAddress(macAddress: String?) = this
    fun serialNumber(serialNumber: String?) = this
    fun gaid(gaid: String?) = this
    fun build() = Configuration(adEnabled)
  }
}
