/*
 * Turns Xiaomi notification clicks, taken from either intent extras or a message's JSON content,
 * into a small normalized map. The map goes to the listener, or waits in pending until setListener
 * or consume takes it. open relaunches the app's launcher activity with the content copied in as
 * string extras. Repeat clicks are dropped by comparing delivery_id, or deep_link when delivery_id
 * is absent, with the last accepted click.
 */
package expo.modules.xpeakpushcapability

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject

internal object XiaomiPushClickRuntime {
  /**
   * Only these keys, plus deep_link, survive normalization.
   */
  private val payloadKeys = listOf("delivery_id", "notification_type", "push_provider")

  private var listener: ((Map<String, String>) -> Unit)? = null
  private var pending: Map<String, String>? = null
  private var lastSignature: String? = null

  @Synchronized
  fun accept(intent: Intent?) {
    val bundle = intent?.extras ?: return
    // Extras whose push_provider is not xiaomi are rejected before the key scan.
    if (bundle.getString("push_provider") != "xiaomi") return
    val values = linkedMapOf<String, String>()
    for (key in bundle.keySet()) {
      val value = bundle.get(key)
      // Non-string extras and blank strings are skipped.
      if (value is String && value.isNotBlank()) values[key] = value.trim()
    }
    acceptValues(values)
  }

  fun acceptContent(content: String?) {
    acceptValues(readContent(content))
  }

  fun open(context: Context, content: String?) {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (intent == null) {
      Log.w(XIAOMI_PUSH_LOG_TAG, "click launch unavailable")
      return
    }
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP,
    )
    for ((key, value) in readContent(content)) intent.putExtra(key, value)
    // Added only when the content lacked it, so the extras pass the push_provider check that
    // accept applies.
    if (intent.getStringExtra("push_provider").isNullOrBlank()) {
      intent.putExtra("push_provider", "xiaomi")
    }
    runCatching { context.startActivity(intent) }
      .onFailure { error ->
        Log.w(XIAOMI_PUSH_LOG_TAG, "click launch failed ${pushFailureDetail(error)}")
      }
  }

  @Synchronized
  fun setListener(next: ((Map<String, String>) -> Unit)?) {
    listener = next
    // A queued click is delivered to a newly set listener and then cleared. Setting a null
    // listener leaves it queued.
    val queued = pending ?: return
    if (next == null) return
    pending = null
    next(queued)
  }

  @Synchronized
  fun consume(): Map<String, String>? {
    val value = pending
    pending = null
    return value
  }

  private fun readContent(content: String?): Map<String, String> {
    if (content.isNullOrBlank()) return emptyMap()
    return runCatching {
      val source = JSONObject(content)
      val values = linkedMapOf<String, String>()
      for (key in source.keys()) {
        // optString turns non-string values into text, so numbers are kept as strings. Malformed
        // JSON yields an empty map.
        val value = source.optString(key).trim()
        if (value.isNotEmpty()) values[key] = value
      }
      values
    }.getOrElse { emptyMap() }
  }

  @Synchronized
  private fun acceptValues(values: Map<String, String>) {
    // Requires push_provider xiaomi and a non-blank deep_link; otherwise nothing is queued or
    // sent.
    if (values["push_provider"] != "xiaomi") return
    val deepLink = values["deep_link"]?.trim()?.takeIf(String::isNotEmpty) ?: return
    val normalized = linkedMapOf("deep_link" to deepLink, "push_provider" to "xiaomi")
    for (key in payloadKeys) {
      values[key]?.trim()?.takeIf(String::isNotEmpty)?.let { normalized[key] = it }
    }
    // Only the immediately previous signature is remembered, so clicks with ids A, B, A are all
    // delivered.
    val signature = normalized["delivery_id"] ?: deepLink
    if (signature == lastSignature) return
    lastSignature = signature
    val currentListener = listener
    // A present listener is called while the lock is held. Without one, the newest click replaces
    // any earlier pending click.
    if (currentListener != null) {
      pending = null
      currentListener(normalized)
    } else {
      pending = normalized
    }
  }
}
