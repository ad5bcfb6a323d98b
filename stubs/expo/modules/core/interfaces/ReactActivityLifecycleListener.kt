// Stand-in for Expo's module runtime (expo-modules-core): what the host passes on from the app's
// ReactActivity.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onNewIntent(intent: Intent): Boolean = false

  fun onDestroy(activity: Activity) {}
}
