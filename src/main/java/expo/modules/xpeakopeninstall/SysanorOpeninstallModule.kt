/*
 * Exposes the OpenInstall SDK to JavaScript as an Expo module whose async functions wrap SDK calls
 * and the shared OpeninstallRuntime state. Every function except getInstallation runs on the main
 * queue. The runtime's allowed flag gates attribution and reporting.
 */
package expo.modules.xpeakopeninstall

import com.fm.openinstall.OpenInstall
import com.fm.openinstall.listener.AppInstallListener
import com.fm.openinstall.model.AppData
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SysanorOpeninstallModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SysanorOpeninstall")

    // Runs on the default queue, and throws, rejecting the promise, when no React context exists.
    AsyncFunction("getInstallation") {
      OpeninstallRuntime.installation(requireNotNull(appContext.reactContext))
    }

    AsyncFunction("initialize") {
      // Resolves false without initializing when no activity is in the foreground.
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      OpeninstallRuntime.initialize(activity)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getInstallAttribution") { promise: Promise ->
      if (!OpeninstallRuntime.allowed) {
        promise.resolve(mapOf("status" to "error"))
        return@AsyncFunction
      }
      OpenInstall.getInstall(object : AppInstallListener {
        override fun onInstallFinish(appData: AppData?, error: com.fm.openinstall.model.Error?) {
          promise.resolve(
            when {
              // Errors flagged shouldRetry become "timeout" and all other errors become "error".
              error != null -> mapOf("status" to if (error.shouldRetry()) "timeout" else "error")
              else -> OpeninstallRuntime.result(appData)
            },
          )
        }
      }, 10)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("consumeWakeup") {
      OpeninstallRuntime.consume()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("reportRegister") {
      // When disabled, check throws, and the promise rejects.
      check(OpeninstallRuntime.allowed) { "Openinstall is disabled" }
      OpenInstall.reportRegister()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("reportEffectPoint") { pointId: String, pointValue: Long ->
      check(OpeninstallRuntime.allowed) { "Openinstall is disabled" }
      // A point passes only if its ID is in the set and its value is 1, so ("first_payment", 2)
      // rejects.
      require(pointId in setOf("first_payment", "first_trial_purchase", "first_formal_purchase", "first_subscription_purchase", "first_package_purchase") && pointValue == 1L)
      OpenInstall.reportEffectPoint(pointId, pointValue)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("disable") {
      OpeninstallRuntime.disable()
    }.runOnQueue(Queues.MAIN)
  }
}
