/*
 * Hooks the app's React activity lifecycle so that every incoming intent is passed, in order, to
 * the Vivo, Oppo and Xiaomi push-click runtimes.
 */
package expo.modules.xpeakpushcapability

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * 在 Activity 创建和收到新 Intent 时，把 Intent 依次交给各厂商的推送点击处理。
 */
class SysanorPushCapabilityPackage : expo.modules.core.interfaces.Package {
    override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
        listOf(object : ReactActivityLifecycleListener {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                // Handles the launching intent, which covers an app started cold from a
                // notification tap.
                VivoPushClickRuntime.accept(activity.intent)
                OppoPushClickRuntime.accept(activity.intent)
                XiaomiPushClickRuntime.accept(activity.intent)
            }

            // Catches intents delivered to an activity that is already running, which onCreate
            // never sees.
            override fun onNewIntent(intent: Intent): Boolean {
                VivoPushClickRuntime.accept(intent)
                OppoPushClickRuntime.accept(intent)
                XiaomiPushClickRuntime.accept(intent)
                // Returning false reports the intent as not handled, so other listeners still
                // receive it.
                return false
            }
        })
}
