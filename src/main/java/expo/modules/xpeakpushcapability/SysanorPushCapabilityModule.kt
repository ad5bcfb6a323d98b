/*
 * Exposes vendor push and badge features to a JavaScript Expo module: it reports which push
 * services the device offers, fetches registration ids, and forwards notification clicks and
 * foreground messages as events. Event delivery works by installing a listener into a per-vendor
 * runtime when JS starts observing an event and clearing it when observation stops. Service checks
 * go through reflection, so a missing Google, Huawei or vivo class yields null or false instead of
 * a crash. The vivo id fetch chains configure, initialize, turnOnPush and a getRegId query through
 * proxy listeners, settles the promise once, and sends any later token as an event.
 */
package expo.modules.xpeakpushcapability

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean

class SysanorPushCapabilityModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SysanorPushCapability")

    Events(
      ON_VIVO_NOTIFICATION_OPENED,
      ON_VIVO_REG_ID,
      ON_VIVO_FOREGROUND_MESSAGE,
      ON_OPPO_NOTIFICATION_OPENED,
      ON_OPPO_REG_ID,
      ON_XIAOMI_NOTIFICATION_OPENED,
      ON_XIAOMI_REG_ID,
      ON_XIAOMI_FOREGROUND_MESSAGE,
    )

    // Each runtime holds a single listener slot. Starting observation replaces it, and stopping
    // clears it, so events fired while no one observes are not sent; a click runtime keeps such a
    // click for the next listener.
    OnStartObserving(ON_VIVO_FOREGROUND_MESSAGE) {
      VivoPushForegroundRuntime.setListener {
        // Only the fact that a message arrived reaches JS; the Bundle is empty, so no message
        // fields are forwarded.
        sendEvent(ON_VIVO_FOREGROUND_MESSAGE, Bundle())
      }
    }

    OnStopObserving(ON_VIVO_FOREGROUND_MESSAGE) {
      VivoPushForegroundRuntime.setListener(null)
    }

    OnStartObserving(ON_VIVO_NOTIFICATION_OPENED) {
      VivoPushClickRuntime.setListener { click ->
        sendEvent(
          ON_VIVO_NOTIFICATION_OPENED,
          Bundle().apply {
            // Each entry of the click is copied as a string extra, so JS receives a flat object of
            // strings with the same keys.
            click.forEach { (key, value) ->
              putString(key, value)
            }
          },
        )
      }
    }

    OnStopObserving(ON_VIVO_NOTIFICATION_OPENED) {
      VivoPushClickRuntime.setListener(null)
    }

    OnStartObserving(ON_OPPO_NOTIFICATION_OPENED) {
      OppoPushClickRuntime.setListener { click ->
        sendEvent(
          ON_OPPO_NOTIFICATION_OPENED,
          Bundle().apply {
            click.forEach { (key, value) ->
              putString(key, value)
            }
          },
        )
      }
    }

    OnStopObserving(ON_OPPO_NOTIFICATION_OPENED) {
      OppoPushClickRuntime.setListener(null)
    }

    OnStartObserving(ON_XIAOMI_FOREGROUND_MESSAGE) {
      XiaomiPushForegroundRuntime.setListener {
        sendEvent(ON_XIAOMI_FOREGROUND_MESSAGE, Bundle())
      }
    }

    OnStopObserving(ON_XIAOMI_FOREGROUND_MESSAGE) {
      XiaomiPushForegroundRuntime.setListener(null)
    }

    OnStartObserving(ON_XIAOMI_NOTIFICATION_OPENED) {
      XiaomiPushClickRuntime.setListener { click ->
        sendEvent(
          ON_XIAOMI_NOTIFICATION_OPENED,
          Bundle().apply {
            click.forEach { (key, value) ->
              putString(key, value)
            }
          },
        )
      }
    }

    OnStopObserving(ON_XIAOMI_NOTIFICATION_OPENED) {
      XiaomiPushClickRuntime.setListener(null)
    }

    Function("consumeInitialVivoClick") {
      VivoPushClickRuntime.consume()
    }

    Function("consumeInitialOppoClick") {
      OppoPushClickRuntime.consume()
    }

    Function("consumeInitialXiaomiClick") {
      XiaomiPushClickRuntime.consume()
    }

    Function("getAvailability") {
      val reactContext = appContext.reactContext
      // Without a React context every service flag is false and both statuses are null, but
      // manufacturer and brand are still filled because Build needs no context.
      if (reactContext == null) {
        mapOf(
          "gms" to false,
          "hms" to false,
          "vpush" to false,
          "opush" to false,
          "mipush" to false,
          "gmsStatus" to null,
          "hmsStatus" to null,
          "manufacturer" to Build.MANUFACTURER.orEmpty().trim(),
          "brand" to Build.BRAND.orEmpty().trim(),
        )
      } else {
        val gmsStatus = readServiceStatus(
          "com.google.android.gms.common.GoogleApiAvailability",
          "isGooglePlayServicesAvailable",
          reactContext,
        )
        val hmsStatus = readServiceStatus(
          "com.huawei.hms.api.HuaweiApiAvailability",
          "isHuaweiMobileServicesAvailable",
          reactContext,
        )

        // A service counts as available only when its status is exactly 0; for example gmsStatus 2
        // gives gms false while 2 is still returned, and a null status from a missing class also
        // gives false.
        mapOf(
          "gms" to (gmsStatus == 0),
          "hms" to (hmsStatus == 0),
          "vpush" to isVivoPushSupported(reactContext),
          "opush" to isOppoPushSupported(reactContext),
          "mipush" to isXiaomiPushSupported(reactContext),
          "gmsStatus" to gmsStatus,
          "hmsStatus" to hmsStatus,
          "manufacturer" to Build.MANUFACTURER.orEmpty().trim(),
          "brand" to Build.BRAND.orEmpty().trim(),
        )
      }
    }

    // Runs on the main queue; the promise is settled by fetchVivoRegId, either with a token or
    // with null.
    AsyncFunction("getRegId") { promise: Promise ->
      val reactContext = appContext.reactContext
      if (reactContext == null) {
        Log.w(VIVO_PUSH_LOG_TAG, "regId unavailable reason=no-context")
        promise.resolve(null)
      } else {
        // This lambda runs only for a token that arrives after the promise was already settled,
        // usually after the timeout, and it turns that token into an onVivoRegId event with key
        // token.
        fetchVivoRegId(reactContext, promise) { token ->
          val bundle = Bundle()
          bundle.putString("token", token)
          sendEvent(ON_VIVO_REG_ID, bundle)
        }
      }
    }.runOnQueue(Queues.MAIN)

    Function("getBadgeCapability") {
      val reactContext = appContext.reactContext
      if (reactContext == null) {
        mapOf("adapter" to "unknown", "permission" to "unknown", "launcherActivity" to null)
      } else {
        readBadgeCapability(reactContext)
      }
    }

    AsyncFunction("setBadgeCount") { count: Int ->
      val reactContext = appContext.reactContext
      if (reactContext == null) {
        // Without a context no badge call is attempted and the result reports unsupported.
        mapOf("applied" to false, "reason" to "unsupported")
      } else {
        setAppBadgeCount(reactContext, count)
      }
    }

    AsyncFunction("getOppoRegId") { promise: Promise ->
      val reactContext = appContext.reactContext
      if (reactContext == null) {
        Log.w(OPPO_PUSH_LOG_TAG, "regId unavailable reason=no-context")
        promise.resolve(null)
      } else {
        fetchOppoRegId(reactContext, promise) { token ->
          val bundle = Bundle()
          bundle.putString("token", token)
          sendEvent(ON_OPPO_REG_ID, bundle)
        }
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getXiaomiRegId") { promise: Promise ->
      val reactContext = appContext.reactContext
      if (reactContext == null) {
        Log.w(XIAOMI_PUSH_LOG_TAG, "regId unavailable reason=no-context")
        promise.resolve(null)
      } else {
        fetchXiaomiRegId(reactContext, promise) { token ->
          val bundle = Bundle()
          bundle.putString("token", token)
          sendEvent(ON_XIAOMI_REG_ID, bundle)
        }
      }
    }.runOnQueue(Queues.MAIN)
  }

  // Queries an availability class by reflection; null when it is absent or returns no number.
  private fun readServiceStatus(
    availabilityClassName: String,
    methodName: String,
    context: Context,
  ): Int? {
    // getInstance is called as a static method, then the check method is invoked with the context;
    // a result that is not a Number gives null.
    return try {
      val availabilityClass = Class.forName(availabilityClassName)
      val instance = availabilityClass.getMethod("getInstance").invoke(null)
      val result = availabilityClass.getMethod(methodName, Context::class.java).invoke(instance, context)
      (result as? Number)?.toInt()
    } catch (_: ReflectiveOperationException) {
      null
    }
  }

  companion object {
    /**
     * These names must match the Events list and the OnStartObserving and OnStopObserving keys for
     * JS subscriptions to reach the runtimes.
     */
    private const val ON_VIVO_NOTIFICATION_OPENED = "onVivoNotificationOpened"
    private const val ON_VIVO_REG_ID = "onVivoRegId"
    private const val ON_VIVO_FOREGROUND_MESSAGE = "onVivoForegroundMessage"
    private const val ON_OPPO_NOTIFICATION_OPENED = "onOppoNotificationOpened"
    private const val ON_OPPO_REG_ID = "onOppoRegId"
    private const val ON_XIAOMI_NOTIFICATION_OPENED = "onXiaomiNotificationOpened"
    private const val ON_XIAOMI_REG_ID = "onXiaomiRegId"
    private const val ON_XIAOMI_FOREGROUND_MESSAGE = "onXiaomiForegroundMessage"
  }
}

const val VIVO_PUSH_LOG_TAG = "SysanorVivoPush"

/** 通过反射调用 vivo PushClient.isSupport；任何异常都视为不支持。 */
internal fun isVivoPushSupported(context: Context): Boolean {
    // Any failure, including a missing client class, a missing isSupport method or a non-Boolean
    // result, reports false.
    return try {
        val client = vivoPushClient(context) ?: return false
        val result = client.javaClass.getMethod("isSupport").invoke(client)
        result as? Boolean ?: false
    } catch (_: Throwable) {
        false
    }
}

/**
 * Shared by the support check and the id fetch; null when the class is absent or getInstance
 * throws.
 */
private fun vivoPushClient(context: Context): Any? = try {
    val cls = Class.forName("com.vivo.push.PushClient")
    cls.getMethod("getInstance", Context::class.java).invoke(null, context)
} catch (_: Throwable) {
    null
}

fun pushFailureDetail(error: Throwable): String {
    // Follows the cause chain to its innermost throwable; the sequence ends where cause is null.
    val root = generateSequence(error) { it.cause }.last()
    // Runs of 25 or more letters, digits or +/=_- are replaced by [redacted], then the message is
    // cut to 160 characters.
    val message = root.message?.trim()?.replace(Regex("[A-Za-z0-9+/=_-]{25,}"), "[redacted]")?.take(160).orEmpty()
    val detail = if (message.isEmpty()) root.javaClass.simpleName else "${root.javaClass.simpleName}:$message"
    // For example an InvocationTargetException caused by SecurityException("denied") gives
    // "InvocationTargetException cause=SecurityException:denied"; an error without a cause gives
    // just its own detail.
    return if (root === error) detail else "${error.javaClass.simpleName} cause=$detail"
}

/** 流程：配置 → initialize → turnOnPush → 监听 state → getRegId，8 秒后超时。 */
internal fun fetchVivoRegId(context: Context, promise: Promise, onLateToken: (String) -> Unit) {
    // Shared by the timeout and every callback so the promise is resolved exactly once, whichever
    // path reaches compareAndSet first.
    val settled = AtomicBoolean(false)
    fun finish(clientId: String?, reason: String) {
        // A null, empty or whitespace-only id is treated as no token.
        val token = clientId?.trim()?.takeIf { it.isNotEmpty() }
        if (!settled.compareAndSet(false, true)) {
            if (token != null) {
                Log.w(VIVO_PUSH_LOG_TAG, "regId arrived after timeout")
                // Late tokens are handed to the caller on the main looper, whatever thread the
                // vendor callback used.
                Handler(Looper.getMainLooper()).post { onLateToken(token) }
            } else {
                Log.w(VIVO_PUSH_LOG_TAG, "regId late result ignored reason=$reason")
            }
            return
        }
        // A null resolution is logged with its reason; a real token resolves silently.
        if (token == null) Log.w(VIVO_PUSH_LOG_TAG, "regId unavailable reason=$reason")
        promise.resolve(token)
    }

    // The timer starts before any work and is never cancelled, so after a normal finish it still
    // fires after 8 seconds and only logs an ignored late result.
    Handler(Looper.getMainLooper()).postDelayed({ finish(null, "timeout") }, 8_000L)
    val client = vivoPushClient(context)
    if (client == null) {
        finish(null, "no-client")
        return
    }

    val configCls: Class<*>
    val pushConfig: Any?
    try {
        configCls = Class.forName("com.vivo.push.PushConfig")
        val builderCls = Class.forName("com.vivo.push.PushConfig\$Builder")
        val builder = builderCls.getDeclaredConstructor().newInstance()
        // The privacy agreement is set to true on the builder before build; the resulting config
        // is what initialize receives.
        builderCls.getMethod("agreePrivacyStatement", Boolean::class.javaPrimitiveType).invoke(builder, true)
        pushConfig = builderCls.getMethod("build").invoke(builder)
    } catch (t: Throwable) {
        finish(null, "stage=turn-on ${pushFailureDetail(t)}")
        return
    }

    try {
        // initialize must succeed before turnOnPush is attempted; a failure here settles the
        // promise with null.
        client.javaClass.getMethod("initialize", configCls).invoke(client, pushConfig)
    } catch (t: Throwable) {
        finish(null, "stage=initialize ${pushFailureDetail(t)}")
        return
    }

    try {
        val actionListenerCls = Class.forName("com.vivo.push.IPushActionListener")
        val queryListenerCls = Class.forName("com.vivo.push.listener.IPushQueryActionListener")
        val getRegIdMethod = client.javaClass.getMethod("getRegId", queryListenerCls)
        // onSuccess passes its first argument as the id, and the empty-token reason is logged only
        // when that id is missing or blank; onFail reports its numeric code, or missing.
        val queryListener = Proxy.newProxyInstance(queryListenerCls.classLoader, arrayOf(queryListenerCls)) { _, method, args ->
            when (method.name) {
                "onSuccess" -> finish(args?.firstOrNull() as? String, "empty-token")
                "onFail" -> finish(null, "query-fail=${(args?.firstOrNull() as? Number)?.toInt() ?: "missing"}")
            }
            // Every proxied method returns null, including ones this handler ignores.
            null
        }
        val actionListener = Proxy.newProxyInstance(actionListenerCls.classLoader, arrayOf(actionListenerCls)) { _, method, args ->
            if (method.name != "onStateChanged") return@newProxyInstance null
            val state = (args?.firstOrNull() as? Number)?.toInt()
            // 0 表示开启成功，其他值连同具体码一起作为失败原因。
            if (state != 0) {
                finish(null, "state=${state ?: "missing"}")
                return@newProxyInstance null
            }
            try {
                // The id query starts only after turnOnPush reports state 0, so getRegId always
                // follows a successful switch-on.
                getRegIdMethod.invoke(client, queryListener)
            } catch (t: Throwable) {
                finish(null, "stage=query ${pushFailureDetail(t)}")
            }
            null
        }
        // turnOnPush is the last synchronous step; its callbacks may arrive later on another
        // thread, and only the timeout bounds the wait.
        client.javaClass.getMethod("turnOnPush", actionListenerCls).invoke(client, actionListener)
    } catch (t: Throwable) {
        finish(null, "stage=turn-on ${pushFailureDetail(t)}")
    }
}
