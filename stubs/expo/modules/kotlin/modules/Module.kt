// Stand-in for Expo's module runtime (expo-modules-core): the base class of a native module.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle?) = appContext.host.emit(this, name, body)

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.host.emit(this, name, body)
}
