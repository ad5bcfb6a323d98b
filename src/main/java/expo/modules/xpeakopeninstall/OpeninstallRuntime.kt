/*
 * Holds process-wide state for the openinstall SDK. initialize starts the SDK once the manifest
 * flag is set and the activity has focus. accept queues a matching deep-link intent until then,
 * and after that fetches wake-up data, which consume hands out once. disable clears the flag and
 * stored data so later callbacks are dropped. installation keeps a random id and a UTC timestamp
 * in a no-backup file, written through a temporary file and a rename.
 */
package expo.modules.xpeakopeninstall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.fm.openinstall.Configuration
import com.fm.openinstall.OpenInstall
import com.fm.openinstall.model.AppData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

object OpeninstallRuntime {
  var initialized = false
  var allowed = false
  private var pendingIntent: Intent? = null
  private var wakeup: Map<String, Any?>? = null
  fun initialize(activity: Activity): Boolean {
    // 必须等 Activity 已经进入可展示状态后再初始化 SDK。
    if (activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) return false
    val ai = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
    val meta = ai.metaData
    if (meta?.getBoolean("sysanor.openinstall.ENABLED") != true) return false
    // This is set before the initialized check, so calling after disable turns callbacks back on
    // without initializing the SDK again.
    allowed = true
    if (initialized) return true
    // 关闭序列号与剪贴板读取。
    OpenInstall.serialEnabled(false)
    OpenInstall.clipBoardEnabled(false)
    val config = Configuration.Builder().adEnabled(true)
      .imeiDisabled().macDisabled().imei("").macAddress("").serialNumber("").gaid("")
      .build()
    // 正式初始化保持广告归因开启且设备标识置空。
    OpenInstall.preInit(activity.applicationContext)
    OpenInstall.init(activity, config)
    initialized = true
    // Replays an intent that accept queued before initialization, or falls back to the launching
    // intent.
    accept(activity, pendingIntent ?: activity.intent)
    pendingIntent = null
    return true
  }

  fun disable() {
    allowed = false
    pendingIntent = null
    wakeup = null
  }

  fun accept(activity: Activity, intent: Intent?) {
    if (intent?.let { matches(activity, it) } != true) return
    if (!initialized) {
      pendingIntent = intent
      return
    }
    if (!allowed) return
    // 使用当次 Intent 获取唤醒数据。
    OpenInstall.getWakeUp(intent) { data, _ ->
      if (allowed && data != null) wakeup = result(data)
    }
  }

  fun matches(activity: Activity, intent: Intent): Boolean {
    val uri = intent.data ?: return false
    val ai = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
    val meta = ai.metaData
    if (meta?.getBoolean("sysanor.openinstall.ENABLED") != true) return false
    val scheme = meta.getString("sysanor.openinstall.SCHEME") ?: return false
    val host = meta.getString("sysanor.openinstall.HOST")
    // && binds tighter than ||, so the custom scheme matches with any host, while https must also
    // match HOST.
    return uri.scheme == scheme || uri.scheme == "https" && uri.host == host
  }

  /**
   * Read-and-clear: each wake-up result is returned at most once, then null until a new one
   * arrives.
   */
  fun consume(): Map<String, Any?>? { val value = wakeup; wakeup = null; return value }

  fun result(data: AppData?): Map<String, Any?> {
    // For example, channel "" with data "x" gives success, while a null AppData gives empty with
    // null fields.
    val attributed = !data?.channel.isNullOrEmpty() || !data?.data.isNullOrEmpty()
    return mapOf("status" to if (attributed) "success" else "empty", "channel" to data?.channel, "data" to data?.data)
  }

  @Synchronized fun installation(context: Context): Map<String, String> {
    // no-backup 目录中的文件不参与系统备份。
    val file = File(context.noBackupFilesDir, "sysanor-openinstall-installation-v1.json")
    // An existing file is returned unchanged, so the id stays the same across launches.
    if (file.exists()) {
      val saved = JSONObject(file.readText())
      return mapOf("id" to saved.getString("id"), "observedAt" to saved.getString("observedAt"))
    }
    val observedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    val value = mapOf("id" to UUID.randomUUID().toString(), "observedAt" to observedAt)
    val temporary = File(context.noBackupFilesDir, "sysanor-openinstall-installation-v1.tmp")
    temporary.writeText(JSONObject(value).toString())
    // check throws IllegalStateException when the rename fails, so the call fails instead of
    // returning an id that was not saved.
    check(temporary.renameTo(file)) { "Unable to persist installation identity" }
    return value
  }
}
