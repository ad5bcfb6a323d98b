// Device stand-ins for the makers' launchers, the parts AppBadge.kt talks to: Huawei's and vivo
// OriginOS's badge providers, OPPO ColorOS's badge provider, and vivo Funtouch's launcher, which
// takes a broadcast. Each keeps the count it is given for the app, as the launcher's badge.
package device

import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.robolectric.Robolectric

object Launchers {
  /** The badge each launcher shows, by app package. */
  val badges = linkedMapOf<String, Int>()
  var installed: String? = null

  /** Installs the launcher of that maker; the OS family for vivo and OPPO comes from the system properties. */
  fun install(context: Context, maker: String) {
    when (maker.lowercase()) {
      "huawei", "honor" -> Robolectric.setupContentProvider(ChangeBadgeProvider::class.java, "com.huawei.android.launcher.settings")
      "vivo", "iqoo" -> {
        Robolectric.setupContentProvider(ChangeBadgeProvider::class.java, "com.vivo.abe.provider.launcher.notification.num")
        context.registerReceiver(FuntouchLauncher(), IntentFilter("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM"), Context.RECEIVER_EXPORTED)
      }
      "oppo", "realme", "oneplus" -> Robolectric.setupContentProvider(OppoBadgeProvider::class.java, "com.android.badge")
      else -> return
    }
    installed = maker
  }

  abstract class BadgeProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
  }

  /** Huawei's and vivo OriginOS's provider: "change_badge" with package and badgenumber. */
  class ChangeBadgeProvider : BadgeProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
      require(method == "change_badge" && extras != null) { "unknown call $method" }
      badges[extras.getString("package")!!] = extras.getInt("badgenumber")
      return Bundle().apply { putInt("result", 0) }
    }
  }

  class OppoBadgeProvider : BadgeProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
      require(method == "setAppBadgeCount" && extras != null) { "unknown call $method" }
      badges[callingPackage ?: context!!.packageName] = extras.getInt("app_badge_count")
      return Bundle().apply { putInt("result", 0) }
    }
  }

  class FuntouchLauncher : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      badges[intent.getStringExtra("packageName") ?: return] = intent.getIntExtra("notificationNum", 0)
    }
  }
}
