// Part of the push-service stand-ins (vivo, Xiaomi, OPPO): what the three share on this phone.
package device

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID

object PushServices {
  private val main = Handler(Looper.getMainLooper())

  /** Whether the phone is of one of these makers (Build.MANUFACTURER or BRAND). */
  fun madeBy(vararg makers: String): Boolean =
    listOf(Build.MANUFACTURER, Build.BRAND).any { value -> makers.any { value.orEmpty().contains(it, ignoreCase = true) } }

  fun metaData(context: Context, key: String): String? =
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
      .metaData?.get(key)?.toString()?.trim()?.takeIf { it.isNotEmpty() }

  /** This install's registration id with a service: made once, the same on every later call. */
  fun regId(context: Context, service: String): String {
    val prefs = context.getSharedPreferences("push-services", Context.MODE_PRIVATE)
    prefs.getString(service, null)?.let { return it }
    val id = "$service-" + UUID.randomUUID().toString().replace("-", "")
    prefs.edit().putString(service, id).commit()
    return id
  }

  /** Answers reach the app on its main thread, as the services' callbacks do. */
  fun answer(block: () -> Unit) {
    main.post(block)
  }
}
