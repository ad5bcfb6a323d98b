/*
 * Detects OPPO push intents and obtains the OPPO registration id by calling HeytapPushManager only
 * through reflection, so its classes are looked up at run time. fetchOppoRegId reads the app key
 * and secret from manifest meta-data, then initializes and registers with the SDK. It receives
 * results through a dynamic proxy of the callback interface. A shared finished flag resolves the
 * promise once, from the callback, an 8-second timeout, missing config, an unsupported device or a
 * reflection failure. A token arriving after that is handed to onLateToken on the main thread.
 */
package expo.modules.xpeakpushcapability

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.Promise
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

const val OPPO_PUSH_LOG_TAG = "SysanorOppoPush"

/**
 * Matches a top-level push_provider extra or one nested in the action_parameters JSON string;
 * malformed JSON counts as not OPPO.
 */
fun isOppoPushIntent(extras: Bundle): Boolean {
  if (extras.getString("push_provider") == "oppo") return true
  val raw = extras.getString("action_parameters") ?: return false
  return runCatching {
    JSONObject(raw).optString("push_provider") == "oppo"
  }.getOrDefault(false)
}

/**
 * Any lookup or invocation failure, or a non-Boolean result, yields false, and failures are also
 * logged.
 */
fun isOppoPushSupported(context: Context): Boolean {
  return runCatching {
    Class.forName("com.heytap.msp.push.HeytapPushManager")
      .getMethod("isSupportPush", Context::class.java)
      .invoke(null, context) as? Boolean
  }.onFailure { throwable ->
    Log.w(OPPO_PUSH_LOG_TAG, "support check failed ${pushFailureDetail(throwable)}")
  }.getOrNull() ?: false
}

fun fetchOppoRegId(
  context: Context,
  promise: Promise,
  onLateToken: (String) -> Unit,
) {
  val finished = AtomicBoolean(false)
  val handler = Handler(Looper.getMainLooper())
  lateinit var timeout: Runnable
  // The first caller wins the compareAndSet and resolves the promise; later callers only log, or
  // forward a non-blank token to onLateToken.
  fun finish(token: String?, reason: String) {
    // Whitespace-only tokens become null, so a token of " " resolves the promise with null.
    val cleanToken = token?.trim()?.takeIf { it.isNotEmpty() }
    if (!finished.compareAndSet(false, true)) {
      if (cleanToken != null) {
        Log.w(OPPO_PUSH_LOG_TAG, "regId arrived after timeout")
        handler.post { onLateToken(cleanToken) }
      } else {
        Log.w(OPPO_PUSH_LOG_TAG, "regId late result ignored reason=$reason")
      }
      return
    }
    handler.removeCallbacks(timeout)
    if (cleanToken == null) Log.w(OPPO_PUSH_LOG_TAG, "regId unavailable reason=$reason")
    promise.resolve(cleanToken)
  }
  // Assigned after finish is declared because finish removes this runnable while the runnable
  // itself calls finish.
  timeout = Runnable { finish(null, "timeout") }
  val appKey = metaData(context, OPPO_APP_KEY)
  val appSecret = metaData(context, OPPO_APP_SECRET)
  if (appKey.isNullOrBlank() || appSecret.isNullOrBlank()) {
    return finish(null, "stage=config missing=app-key-or-secret")
  }
  handler.postDelayed(timeout, 8_000L)
  runCatching {
    val manager = Class.forName("com.heytap.msp.push.HeytapPushManager")
    val applicationContext = context.applicationContext
    // The init flag is true only for debuggable builds.
    val debuggable = applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    manager.getMethod("init", Context::class.java, Boolean::class.javaPrimitiveType)
      .invoke(null, applicationContext, debuggable)
    if (manager.getMethod("isSupportPush", Context::class.java).invoke(null, applicationContext) != true) {
      return finish(null, "unsupported")
    }
    val callbackType = Class.forName("com.heytap.msp.push.callback.ICallBackResultService")
    // Implements the SDK callback interface through a dynamic proxy.
    val callback = Proxy.newProxyInstance(callbackType.classLoader, arrayOf(callbackType)) { _, method, args ->
      when (method.name) {
        "onRegister" -> {
          // Arguments are matched by type rather than position: the first Number is the status
          // code and the first non-blank String is the token.
          val code = args?.firstOrNull { it is Number } as? Number
          val token = args?.firstOrNull { it is String && it.isNotBlank() } as? String
          // Code 0 with no token resolves null with reason empty-token; any other or missing code
          // also resolves null.
          if (code?.toInt() == 0) finish(token, "empty-token")
          else finish(null, "state=${code?.toInt() ?: "missing"}")
        }
        "onError" -> {
          val code = (args?.firstOrNull { it is Number } as? Number)?.toInt()
          // onError only logs and leaves the promise to another path. Before logging, runs of 25
          // or more token-like characters are masked and the text is cut to 160 characters.
          val text = args?.asSequence()?.mapNotNull { it as? String }?.firstOrNull { it.isNotBlank() }
            ?.replace(Regex("[A-Za-z0-9+/=_-]{25,}"), "[redacted]")
            ?.take(160)
          Log.w(OPPO_PUSH_LOG_TAG, "callback onError code=${code ?: "missing"} detail=${text ?: "empty"}")
        }
      }
      // Every proxied call, including unnamed methods, returns a zero-like value for primitive
      // return types, so no null is returned where a primitive is expected.
      defaultProxyValue(method.returnType)
    }
    manager.getMethod(
      "register",
      Context::class.java,
      String::class.java,
      String::class.java,
      callbackType,
    ).invoke(null, applicationContext, appKey, appSecret, callback)
  }.onFailure { throwable ->
    finish(null, "stage=register ${pushFailureDetail(throwable)}")
  }
}

/**
 * Returns null when the meta-data bundle or key is missing, the value is blank, or the lookup
 * throws.
 */
private fun metaData(context: Context, key: String): String? = runCatching {
  context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    .metaData.getString(key)?.trim()?.takeIf { it.isNotEmpty() }
}.getOrNull()

private fun defaultProxyValue(returnType: Class<*>): Any? = when (returnType) {
  java.lang.Boolean.TYPE -> false
  java.lang.Integer.TYPE -> 0
  java.lang.Long.TYPE -> 0L
  String::class.java -> ""
  else -> null
}

private const val OPPO_APP_KEY = "com.heytap.msp.push.app_key"
private const val OPPO_APP_SECRET = "com.heytap.msp.push.app_secret"
