// Stand-in for Expo's module runtime (expo-modules-core): what a module reaches of the app.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext internal constructor(internal val host: ModuleHost) {
  val reactContext: Context?
    get() = host.context

  val currentActivity: Activity?
    get() = host.activity
}
