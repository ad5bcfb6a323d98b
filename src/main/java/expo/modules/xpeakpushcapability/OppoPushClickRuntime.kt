/*
 * Holds OPPO notification clicks until a listener takes them. accept parses an intent, drops a
 * repeat of the immediately previous click, then delivers the payload to the current listener or
 * stores it as pending. setListener flushes a pending click to a newly set listener, and consume
 * hands one out once. All three are synchronized on the object.
 */
package expo.modules.xpeakpushcapability

import android.content.Intent
import org.json.JSONObject

object OppoPushClickRuntime {
  private var listener: ((Map<String, String>) -> Unit)? = null
  private var pending: Map<String, String>? = null
  private var lastSignature: String? = null
  private val payloadKeys = listOf("delivery_id", "notification_type", "push_provider")

  @Synchronized
  fun accept(intent: Intent?) {
    val click = read(intent) ?: return
    // The signature is delivery_id when present, else the deep link, so the same click arriving
    // twice in a row is delivered once.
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
    val values = buildMap {
      extras.keySet().forEach { key ->
        val value = extras.get(key)
        if (value is String && value.isNotBlank()) put(key, value.trim())
      }
      runCatching {
        // Keys from the action_parameters JSON only fill gaps, so top-level extras win; invalid
        // JSON is ignored.
        val nested = JSONObject(get("action_parameters") ?: return@runCatching)
        nested.keys().forEach { key ->
          val value = nested.optString(key).trim()
          if (value.isNotEmpty()) putIfAbsent(key, value)
        }
      }
    }
    if (values["push_provider"] != "oppo") return null
    // Clicks without a deep_link are ignored even when they are OPPO pushes.
    val link = values["deep_link"]?.takeIf { it.isNotEmpty() } ?: return null
    val payload = linkedMapOf<String, String>("deep_link" to link)
    payloadKeys.forEach { key -> values[key]?.takeIf { it.isNotEmpty() }?.let { payload[key] = it } }
    return Click(payload, payload["delivery_id"] ?: link)
  }

  private data class Click(val payload: Map<String, String>, val signature: String)
}
