/*
 * Reacts only to broadcasts with XIAOMI_BADGE_REMOVED_ACTION by calling reapplyStoredXiaomiBadge.
 * Any other action, or a null intent, is ignored.
 */
package expo.modules.xpeakpushcapability

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class XiaomiBadgeRemovalReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != XIAOMI_BADGE_REMOVED_ACTION) return
    reapplyStoredXiaomiBadge(context)
  }
}
