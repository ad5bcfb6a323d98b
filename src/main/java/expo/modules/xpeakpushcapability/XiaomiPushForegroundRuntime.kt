/*
 * Stores one optional callback under a lock; arrived invokes it when set, else nothing.
 */
package expo.modules.xpeakpushcapability

internal object XiaomiPushForegroundRuntime {
  private var listener: (() -> Unit)? = null

  @Synchronized
  fun setListener(next: (() -> Unit)?) {
    listener = next
  }

  @Synchronized
  fun arrived() {
    listener?.invoke()
  }
}
