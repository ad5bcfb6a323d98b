// Stand-in for Expo's module runtime (expo-modules-core): the JavaScript promise of an AsyncFunction.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any? = null)

  fun reject(code: String, message: String?, cause: Throwable?)
}
