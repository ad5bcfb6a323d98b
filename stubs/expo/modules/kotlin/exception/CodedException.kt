// Stand-in for Expo's module runtime (expo-modules-core): an error whose code reaches JavaScript.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
