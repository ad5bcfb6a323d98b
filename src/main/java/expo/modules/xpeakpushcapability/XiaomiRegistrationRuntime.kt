/*
 * Volatile slot for one registration callback, which deliver invokes when set.
 */
package expo.modules.xpeakpushcapability

internal object XiaomiRegistrationRuntime {
  @Volatile
  var listener: ((Long, String?) -> Unit)? = null

  fun deliver(code: Long, regId: String?) {
    listener?.invoke(code, regId)
  }
}
