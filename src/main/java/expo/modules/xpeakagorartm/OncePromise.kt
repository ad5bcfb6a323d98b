package expo.modules.xpeakagorartm

import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

/** Thread-safe promise wrapper that forwards at most the first settlement. */
internal class OncePromise(private val promise: Promise) {
  private val settled = AtomicBoolean(false)

  /** Resolves the native promise only if no settlement has occurred before. */
  fun resolve(value: Any? = null) {
    // compareAndSet lets exactly one caller win across threads; any later resolve or reject is
    // silently dropped.
    if (settled.compareAndSet(false, true)) promise.resolve(value)
  }

  /** Rejects the native promise only if no settlement has occurred before. */
  fun reject(code: String, description: String) {
    if (settled.compareAndSet(false, true)) promise.reject(code, description, null)
  }
}
