/*
 * Keeps one optional callback under a lock; arrived runs it, or nothing if unset.
 */
package expo.modules.xpeakpushcapability

internal object VivoPushForegroundRuntime {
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
