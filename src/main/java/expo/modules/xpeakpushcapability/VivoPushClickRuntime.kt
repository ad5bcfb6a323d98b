/*
 * Handles clicks the same way as the OPPO click runtime, treating any intent with a deep_link as a
 * Vivo click unless it is an OPPO or xiaomi push. Pending storage, listener delivery and
 * suppression of a repeated click work identically.
 */
package expo.modules.xpeakpushcapability

import android.content.Intent

object VivoPushClickRuntime {
  private var listener: ((Map<String, String>) -> Unit)? = null
  private var pending: Map<String, String>? = null
  private var lastSignature: String? = null
  private val payloadKeys = listOf("delivery_id", "notification_type", "vivo_channel", "vivo_category")

  @Synchronized
  fun accept(intent: Intent?) {
    val click = read(intent) ?: return
    if (click.signature == lastSignature) return
    lastSignature = click.signature
    listener?.also {
      pending = null
      it(click.payload)
    } ?: run { pending = click.payload }
  }

  @Synchronized
  fun setListener(next: ((Map<String, String>) -> Unit)?) {
    listener = next
    val stored = pending
    if (next != null && stored != null) {
      pending = null
      next(stored)
    }
  }

  @Synchronized
  fun consume(): Map<String, String>? {
    return pending.also { pending = null }
  }

  private fun read(intent: Intent?): Click? {
    val extras = intent?.extras ?: return null
    if (isOppoPushIntent(extras) || extras.getString("push_provider") == "xiaomi") return null
    val link = extras.getString("deep_link")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val payload = linkedMapOf<String, String>("deep_link" to link)
    payloadKeys.forEach { key -> extras.getString(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { payload[key] = it } }
    // The message id is read as a long; a missing or wrong-typed value falls back to -1 and, like
    // any negative, is skipped.
    if (extras.containsKey("vivo_push_messageId")) {
      extras.getLong("vivo_push_messageId", -1L).takeIf { it >= 0L }
        ?.let { payload["vivo_push_messageId"] = it.toString() }
    }
    // Duplicates are matched by delivery_id, then the message id, then the link. For example, two
    // successive clicks with the same link and no ids count as one.
    val signature = payload["delivery_id"] ?: payload["vivo_push_messageId"] ?: link
    return Click(payload, signature)
  }

  private data class Click(val payload: Map<String, String>, val signature: String)
}
