package expo.modules.xpeakpushcapability

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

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
    // clears it, so events fired while no one observes are not sent.
    OnStartObserving(ON_VIVO_FOREGROUND_MESSAGE) {
      VivoPushForegroundRuntime.listener = {
        sendEvent(ON_VIVO_FOREGROUND_MESSAGE, Bundle())
      }
    }

    OnStopObserving(ON_VIVO_FOREGROUND_MESSAGE) {
      VivoPushForegroundRuntime.listener = null
    }

    OnStartObserving(ON_VIVO_NOTIFICATION_OPENED) {
      VivoPushClickRuntime.listener = { click ->
        sendEvent(
          ON_VIVO_NOTIFICATION_OPENED,
          Bundle().apply {
            // Every click entry is copied as a string extra under its own key.
            click.forEach { (key, value) ->
              putString(key, value)
            }
          },
        )
      }
    }

    OnStopObserving(ON_VIVO_NOTIFICATION_OPENED) {
      VivoPushClickRuntime.listener = null
    }

    OnStartObserving(ON_OPPO_NOTIFICATION_OPENED) {
      OppoPushClickRuntime.listener = { click ->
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
      OppoPushClickRuntime.listener = null
    }

    OnStartObserving(ON_XIAOMI_FOREGROUND_MESSAGE) {
      // Foreground events carry an empty Bundle, so no message payload reaches the caller.
      XiaomiPushForegroundRuntime.listener = {
        sendEvent(ON_XIAOMI_FOREGROUND_MESSAGE, Bundle())
      }
    }

    OnStopObserving(ON_XIAOMI_FOREGROUND_MESSAGE) {
      XiaomiPushForegroundRuntime.listener = null
    }

    OnStartObserving(ON_XIAOMI_NOTIFICATION_OPENED) {
      XiaomiPushClickRuntime.listener = { click ->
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
      XiaomiPushClickRuntime.listener = null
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
      // Without a context, the same keys come back with false or null values, so callers always
      // see one map shape.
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

        // A status of 0 counts as available. Any other code, or null, gives false, and the raw
        // code is still returned so callers can tell a missing SDK from an error.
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

    // This runs on the main queue. The callback also emits each token as an event, so listeners
    // receive it besides the promise.
    AsyncFunction("getRegId") { promise: Promise ->
      val reactContext = appContext.reactContext
      // A missing context resolves with null rather than rejecting.
      if (reactContext == null) {
        Log.w("SysanorVivoPush", "regId unavailable reason=no-context")
        promise.resolve(null)
      } else {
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
      // A missing context reports the badge as not applied instead of failing the call.
      if (reactContext == null) {
        mapOf("applied" to false, "reason" to "unsupported")
      } else {
        setAppBadgeCount(reactContext, count)
      }
    }

    AsyncFunction("getOppoRegId") { promise: Promise ->
      val reactContext = appContext.reactContext
      if (reactContext == null) {
        Log.w("SysanorOppoPush", "regId unavailable reason=no-context")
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
        Log.w("SysanorXiaomiPush", "regId unavailable reason=no-context")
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
    // Both service SDKs are looked up by name at runtime, so the module loads even when neither is
    // on the classpath. Only reflection failures are caught. Any exception thrown by the checked
    // method itself is not caught here and propagates.
    return try {
      val availabilityClass = Class.forName(availabilityClassName)
      // getInstance is static, so it is invoked with a null receiver.
      val instance = availabilityClass.getMethod("getInstance").invoke(null)
      // The method must take exactly one Context parameter. An overload with any other signature
      // throws NoSuchMethodException and yields null.
      val result = availabilityClass.getMethod(methodName, Context::class.java).invoke(instance, context)
      (result as? Number)?.toInt()
    } catch (_: ReflectiveOperationException) {
      null
    }
  }

  companion object {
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
