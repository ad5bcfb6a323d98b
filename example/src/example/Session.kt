// The start's player: runs the app under Robolectric and plays one line at a time, as the
// JavaScript side (calls and listeners), the user (starting the app, tapping links and
// notifications) and the phone (its maker, broadcasts, WeChat, the notification shade).
package example

import android.app.LocaleManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Looper
import android.os.LocaleList
import android.os.SystemClock
import com.sysanor.sysanor.MainActivity
import com.tencent.mm.WeChatApp
import device.Launchers
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.Promise
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/**
 * Each played line acts, and then settle runs the looper, the started activities and the
 * background threads until the line's effect is in. out receives the echoes, events, results and
 * phone reports, WeChatApp's prints included.
 */
class Session(private val out: (String) -> Unit = ::println) {
  private val app: Context = RuntimeEnvironment.getApplication()
  private val looper = shadowOf(Looper.getMainLooper())
  private var controller: ActivityController<MainActivity>? = null

  /**
   * Empties the badge record and the installed launcher, so phone reports show neither until a
   * device line sets them.
   */
  init {
    WeChatApp.install(app)
    WeChatApp.printer = out
    Launchers.badges.clear()
    Launchers.installed = null
  }

  /** Plays one line; blank lines and # comments are skipped. */
  fun play(line: String) {
    val text = line.trim()
    if (text.isEmpty() || text.startsWith("#")) return
    out("> $text")
    // "listen ExpoWechat.onShowMessage" gives the word listen and that name as rest. A line
    // without a space gives an empty rest.
    val word = text.substringBefore(' ')
    val rest = text.substringAfter(' ', "").trim()
    // Any other word is a module call. The call settles and prints by itself, so it returns before
    // the settle below.
    when (word) {
      "start" -> start(rest)
      "listen" -> rest.split('.').let { (module, event) -> host().addListener(module, event) { out("event $rest ${json(ModuleHost.plain(it))}") } }
      "unlisten" -> rest.split('.').let { (module, event) -> host().removeListener(module, event) }
      "intent" -> running().newIntent(intent(rest))
      "broadcast" -> app.sendBroadcast(extras(Intent(rest.substringBefore(' ')).setPackage(app.packageName), rest.substringAfter(' ', "")))
      "device" -> device(rest)
      "wechat" -> WeChatApp.show(app, JSONObject(rest.removePrefix("show").trim()))
      "dismiss" -> dismiss()
      "phone" -> phone()
      else -> return call(text)
    }
    // Even with done already true, settle makes six passes, so work that a command posts lands
    // before the next line.
    settle { true }
  }

  /** The end of the run: the activity is destroyed, so the modules' OnDestroy runs. */
  fun finish() {
    controller?.pause()?.stop()?.destroy()
    controller = null
    settle { true }
  }

  private fun start(data: String) {
    val intent = intent(data).setClassName(app, MainActivity::class.java.name)
    // Only a line without a URI gets the launcher action. A URI keeps ACTION_VIEW, as a tapped
    // link would.
    if (intent.data == null) intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { it.windowFocusChanged(true) }
  }

  private fun running(): ActivityController<MainActivity> = controller ?: run { start(""); controller!! }

  private fun host(): ModuleHost {
    running()
    return ModuleHost.current!!
  }

  private fun call(text: String) {
    // "SysanorAgoraRtm.subscribe("room1", {})" gives the module, the function and the text inside
    // the parentheses. Wrapped in brackets, that text becomes a two-element JSON array, and empty
    // parentheses give [].
    val match = Regex("""^(\w+)\.(\w+)\((.*)\)$""").find(text) ?: return out("! ERR_SYNTAX not a call: $text")
    val (module, function, args) = match.destructured
    var result: String? = null
    host().call(module, function, JSONArray("[$args]"), object : Promise {
      // The first settlement sets the line; later ones from the same promise are ignored.
      override fun resolve(value: Any?) { result = result ?: "= ${json(ModuleHost.plain(value))}" }
      override fun reject(code: String, message: String?, cause: Throwable?) { result = result ?: "! $code $message" }
    })
    // Waits until the promise settles, so a promise that never settles keeps the player here.
    settle { result != null }
    out(result!!)
  }

  private fun device(rest: String) {
    val words = rest.split(' ').filter { it.isNotEmpty() }
    ShadowBuild.setManufacturer(words[0])
    ShadowBuild.setBrand(words[0])
    // Later words are key=value. A word without = serves as both, so "abc" sets property abc to
    // abc.
    for ((key, value) in words.drop(1).map { it.substringBefore('=') to it.substringAfter('=') }) {
      // "locales=fr-CA,de" sets the system locale list, with fr-CA first, instead of setting a
      // property.
      if (key != "locales") ShadowSystemProperties.override(key, value) else {
        val system = Resources.getSystem()
        @Suppress("DEPRECATION")
        system.updateConfiguration(system.configuration.apply { setLocales(LocaleList.forLanguageTags(value)) }, null)
      }
    }
    Launchers.install(app, words[0])
  }

  private fun dismiss() {
    val manager = app.getSystemService(NotificationManager::class.java)!!
    for (entry in manager.activeNotifications) {
      manager.cancel(entry.tag, entry.id)
      entry.notification.deleteIntent?.send()
    }
  }

  private fun phone() {
    val locales = app.getSystemService(LocaleManager::class.java)!!
    out("phone locales app=[${locales.applicationLocales.toLanguageTags()}] system=[${locales.systemLocales.toLanguageTags()}]")
    val shade = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
    if (shade.isEmpty()) out("phone notifications none")
    for (entry in shade) out("phone notification id=${entry.id} number=${entry.notification.number} title=${entry.notification.extras.getCharSequence("android.title")}")
    Launchers.installed?.let { out("phone badge $it launcher=${Launchers.badges[app.packageName] ?: "none"}") }
  }

  private fun intent(data: String): Intent = when {
    data.startsWith("{") -> extras(Intent(), data)
    data.isNotEmpty() -> Intent(Intent.ACTION_VIEW, Uri.parse(data))
    else -> Intent()
  }

  /** JSON strings as String extras, whole numbers as Long. */
  private fun extras(intent: Intent, json: String): Intent {
    if (json.isBlank()) return intent
    val values = JSONObject(json)
    for (key in values.keys()) {
      // {"n":1,"b":true,"d":1.5} gives Long 1, Boolean true and the String "1.5". Nested objects
      // and arrays go in as their JSON text.
      when (val value = values.get(key)) {
        is Int, is Long -> intent.putExtra(key, (value as Number).toLong())
        is Boolean -> intent.putExtra(key, value)
        else -> intent.putExtra(key, value.toString())
      }
    }
    return intent
  }

  /** Lets the main looper, the phone and the background threads run until done, moving the clock on when all is quiet. */
  private fun settle(done: () -> Boolean) {
    // rounds counts the passes on which done held, so the loop returns on the sixth such pass.
    // Every 30 passes, about 300 ms of sleep, the looper clock jumps to its next delayed task.
    var quiet = 0
    var rounds = 0
    while (true) {
      pump()
      looper.idle()
      if (done() && ++rounds > 5) return
      Thread.sleep(10)
      if (++quiet < 30) continue
      quiet = 0
      // Zero means nothing is scheduled. Otherwise, a task due at uptime 5000 ms with the clock at
      // 3000 ms is reached by idling 2000 ms.
      val next = looper.nextScheduledTaskTime
      if (next > Duration.ZERO) looper.idleFor(maxOf(Duration.ZERO, next.minusMillis(SystemClock.uptimeMillis())))
    }
  }

  /** Activities started on the phone: WeChat takes its own; the app's are launched. */
  private fun pump() {
    val shadow = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
      val intent = shadow.nextStartedActivity ?: return
      if (WeChatApp.take(app, intent)) continue
      val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: continue
      val type = Class.forName(info.targetActivity ?: info.name)
      val current = controller
      // An intent for a running MainActivity arrives as a new intent. An intent for MainActivity
      // when it is not running is dropped. Other activities are only created.
      if (type == MainActivity::class.java && current != null) current.newIntent(intent)
      else if (type != MainActivity::class.java) Robolectric.buildActivity(type.asSubclass(android.app.Activity::class.java), intent).create()
    }
  }

  companion object {
    /**
     * mapOf("u" to "a/b", "n" to 1) prints {"u":"a/b","n":1}: the escaped slash is undone, keys
     * become strings, and other values use toString.
     */
    fun json(value: Any?): String = when (value) {
      null -> "null"
      is String -> JSONObject.quote(value).replace("\\/", "/")
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${json(it.key.toString())}:${json(it.value)}" }
      is List<*> -> value.joinToString(",", "[", "]") { json(it) }
      else -> value.toString()
    }
  }
}
