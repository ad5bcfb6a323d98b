/*
 * Decides whether Xiaomi push can be used on this device and fetches its registration id. It
 * reaches the Xiaomi SDK only through reflection, so a missing SDK becomes a logged failure rather
 * than a crash. fetchXiaomiRegId resolves its promise once, from whichever comes first: a cached
 * id, the registration callback routed through XiaomiRegistrationRuntime, an error, or an 8-second
 * timeout on the main looper. Later non-empty ids go to onLateToken instead. App id and key come
 * from manifest metadata, read by metaData and cleaned by credential.
 */
package expo.modules.xpeakpushcapability

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal const val XIAOMI_PUSH_LOG_TAG = "SysanorXiaomiPush"

private const val XIAOMI_APP_ID = "MIPUSH_APPID"
private const val XIAOMI_APP_KEY = "MIPUSH_APPKEY"

internal fun isXiaomiPushSupported(context: Context): Boolean {
  // Non-Xiaomi brands return false before any reflection happens.
  if (!isXiaomiBrand()) return false
  return try {
    val client = Class.forName("com.xiaomi.mipush.sdk.MiPushClient")
    val probe = client.methods
      .firstOrNull { method ->
        method.name == "shouldUseMIUIPush" &&
          method.parameterTypes.contentEquals(arrayOf(Context::class.java))
      }
    // When the SDK offers shouldUseMIUIPush(Context), its answer decides, and a non-Boolean result
    // counts as false. Otherwise, support means the com.xiaomi.xmsf package is installed.
    if (probe != null) {
      probe.invoke(null, context.applicationContext) as? Boolean ?: false
    } else {
      hasXiaomiPushService(context)
    }
  } catch (error: Throwable) {
    Log.w(XIAOMI_PUSH_LOG_TAG, "support check failed ${pushFailureDetail(error)}")
    false
  }
}

internal fun fetchXiaomiRegId(
  context: Context,
  promise: Promise,
  onLateToken: (String) -> Unit,
) {
  // complete guards the single promise resolution. latest remembers the last id handed out, so a
  // repeated late id is not reported twice.
  val complete = AtomicBoolean(false)
  val latest = AtomicReference<String?>(null)
  val main = Handler(Looper.getMainLooper())
  // lateinit lets finish cancel the timeout Runnable, which itself calls finish.
  lateinit var timeout: Runnable
  fun finish(regId: String?, reason: String) {
    // Blank ids become null; for example, "  " resolves the promise with null.
    val resolved = regId?.trim()?.takeIf(String::isNotEmpty)
    // Losing the race: a new non-empty id goes to onLateToken on the main thread, a null is only
    // logged, and an id equal to latest is dropped silently.
    if (!complete.compareAndSet(false, true)) {
      if (resolved != null && latest.get() != resolved) {
        latest.set(resolved)
        Log.w(XIAOMI_PUSH_LOG_TAG, "regId arrived after timeout")
        main.post { onLateToken(resolved) }
      } else if (resolved == null) {
        Log.w(XIAOMI_PUSH_LOG_TAG, "regId late result ignored reason=$reason")
      }
      return
    }
    // Winning the race: cancelling the timeout stops it from later logging a "late result ignored
    // reason=timeout" line.
    main.removeCallbacks(timeout)
    if (resolved != null) {
      latest.set(resolved)
    } else {
      Log.w(XIAOMI_PUSH_LOG_TAG, "regId unavailable reason=$reason")
    }
    promise.resolve(resolved)
  }
  timeout = Runnable { finish(null, "timeout") }

  val appId = credential(metaData(context, XIAOMI_APP_ID))
  val appKey = credential(metaData(context, XIAOMI_APP_KEY))
  if (appId.isNullOrBlank() || appKey.isNullOrBlank()) {
    finish(null, "stage=config missing=app-id-or-key")
    return
  }
  // Posted before registering, so a registration that never answers still resolves the promise
  // with null after 8000 ms.
  main.postDelayed(timeout, 8_000)
  try {
    val client = Class.forName("com.xiaomi.mipush.sdk.MiPushClient")
    val runtimeContext = context.applicationContext
    // Set before registerPush so an early callback is not missed. A non-zero state finishes with
    // null. State 0 with a blank token also resolves null, under reason empty-token.
    XiaomiRegistrationRuntime.listener = { state, token ->
      if (state != 0L) {
        finish(null, "state=$state")
      } else {
        finish(token, "empty-token")
      }
    }
    (client.getMethod("getRegId", Context::class.java).invoke(null, runtimeContext) as? String)
      ?.takeIf(String::isNotBlank)
      ?.let { cached -> finish(cached, "cached") }
    // A cached id resolves the promise first, but registration still runs; a different id it
    // reports later goes to onLateToken.
    client.getMethod(
      "registerPush",
      Context::class.java,
      String::class.java,
      String::class.java,
    ).invoke(null, runtimeContext, appId, appKey)
  } catch (error: Throwable) {
    finish(null, "stage=register ${pushFailureDetail(error)}")
  }
}

private fun isXiaomiBrand(): Boolean {
  // Matching is a case-insensitive substring test on either manufacturer or brand.
  val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
  val brand = Build.BRAND.orEmpty().lowercase()
  return listOf(manufacturer, brand).any { value ->
    value.contains("xiaomi") || value.contains("redmi") || value.contains("poco")
  }
}

private fun hasXiaomiPushService(context: Context): Boolean =
  runCatching { context.packageManager.getPackageInfo("com.xiaomi.xmsf", 0) }.isSuccess

/**
 * Trims, strips a leading "id", then trims again. For example, " id123 " becomes "123", and a
 * value that ends up empty becomes null.
 */
private fun credential(raw: String?): String? =
  raw?.trim()?.removePrefix("id")?.trim().orEmpty().takeIf(String::isNotEmpty)

private fun metaData(context: Context, name: String): String? =
  runCatching {
    // Bundle.getString returns null for a value stored as another type, and any PackageManager
    // failure also yields null.
    context.packageManager
      .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
      .metaData
      ?.getString(name)
      ?.trim()
      ?.takeIf(String::isNotEmpty)
  }.getOrNull()
