/*
 * Passes the host React activity's launch intent, and each later intent delivered to it, to
 * OpeninstallRuntime.accept. The current activity is kept in a field because onNewIntent receives
 * no activity of its own.
 */
package expo.modules.xpeakopeninstall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class SysanorOpeninstallPackage : Package {
  override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> {
    return listOf(object : ReactActivityLifecycleListener {
      private var activity: Activity? = null

      override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        this.activity = activity
        OpeninstallRuntime.accept(activity, activity.intent)
      }

      override fun onNewIntent(intent: Intent): Boolean {
        activity?.let { OpeninstallRuntime.accept(it, intent) }
        return false
      }

      override fun onDestroy(activity: Activity) {
        // Clearing the field means intents arriving after destroy are dropped instead of being
        // paired with a finished activity.
        this.activity = null
      }
    })
  }
}
