/*
 * Sets the app's launcher badge count through the mechanism that badgeAdapter picks from
 * Build.MANUFACTURER and system properties, and reports each outcome as a map with "applied" and
 * "reason" keys. setAppBadgeCount routes to one setter per adapter: a content-provider call, an
 * implicit broadcast, or, on the "xiaomi_notification" path, numbers written onto the app's own
 * shade notifications with a posted notification as fallback. That path shares module-level state
 * guarded by xiaomiBadgeGate, and it also persists the target in shared preferences so
 * reapplyStoredXiaomiBadge can replay it later. Vendor adapters need the package's launch activity
 * to equal LAUNCHER_ACTIVITY; otherwise "unknown" is reported.
 */
package expo.modules.xpeakpushcapability

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.util.Log
import java.util.Locale

/**
 * Boolean extra on a rewritten entry that contributes nothing to the badge; xiaomiShadeEntries
 * keeps such entries whenever their channel shows badges.
 */
private const val EXTRA_BADGE_HOLD = "expo.modules.xpeakpushcapability.BADGE_HOLD"
/**
 * Boolean extra set on every entry rewriteShadeEntry has reposted; shadeEntryMatches treats any
 * entry without it as needing a rewrite.
 */
private const val EXTRA_BADGE_WATCH = "expo.modules.xpeakpushcapability.BADGE_WATCH"
/**
 * The value of the platform's hidden Intent flag of the same name. It lets the implicit broadcast
 * reach background receivers.
 */
private const val FLAG_RECEIVER_INCLUDE_BACKGROUND = 0x01000000
/**
 * Compared with the package's launch activity in badgeAdapter, and sent as the class name by the
 * provider and broadcast setters.
 */
private const val LAUNCHER_ACTIVITY = "com.sysanor.sysanor.MainActivity"
/**
 * Shared prefix of the start, result and exception log lines of setOppoBadge, which callId then
 * ties to one call.
 */
private const val OPPO_BADGE_LOG = "set oplus badge count"
/**
 * Codes read from the provider's "result" key by vivoOriginBadgeResult: this one means applied,
 * the three below mean "denied", and any other value means "failed".
 */
private const val VIVO_BADGE_APPLIED = 0
private const val VIVO_BADGE_APP_SWITCH_OFF = 2005
private const val VIVO_BADGE_MASTER_SWITCH_OFF = 2004
private const val VIVO_BADGE_PERMISSION_DENIED = 1023
private const val XIAOMI_BADGE_CHANNEL_ID = "sysanor-xiaomi-badge"
/**
 * Serves as the fallback notification id and as the request code of both PendingIntents, so each
 * rebuild with FLAG_UPDATE_CURRENT replaces the earlier intent.
 */
private const val XIAOMI_BADGE_NOTIFICATION_ID = 71001
/**
 * Preferences file holding the last requested count under XIAOMI_BADGE_TARGET;
 * readXiaomiBadgeTarget yields -1 when none was stored.
 */
private const val XIAOMI_BADGE_PREFS = "sysanor_xiaomi_badge"
/**
 * Action of the delete intent attached to every badge-carrying notification; it is not private, so
 * code outside this file can match it.
 */
const val XIAOMI_BADGE_REMOVED_ACTION = "expo.modules.xpeakpushcapability.XIAOMI_BADGE_REMOVED"
private const val XIAOMI_BADGE_TARGET = "target"

// Xiaomi badge updates are serialized: one leader thread drains pending targets, others wait.
private var xiaomiBadgeLeaderThread = -1L
/**
 * Latest count not yet taken by the drain loop; null means nothing is queued. Each request
 * overwrites it, so intermediate counts are skipped.
 */
private var xiaomiBadgePending: Int? = null
/**
 * True while a thread owns the drain loop; only drainXiaomiBadge clears it, and only once the
 * queue is empty.
 */
private var xiaomiBadgeRunning = false
/**
 * Lock for the three fields above and the monitor that waiting callers block on.
 */
private val xiaomiBadgeGate = Object()

/**
 * The permission entry is always "unknown". For example, a matching vendor device yields adapter
 * "xiaomi_notification" with launcherActivity set, while "android_standard", "unknown" and
 * "unsupported" give a null launcherActivity.
 */
internal fun readBadgeCapability(context: Context): Map<String, Any?> {
    val adapter = badgeAdapter(context)
    return mapOf(
        "adapter" to adapter,
        "permission" to "unknown",
        "launcherActivity" to when (adapter) {
            "android_standard", "unknown", "unsupported" -> null
            else -> LAUNCHER_ACTIVITY
        }
    )
}

/**
 * Negative counts clamp to 0 (-3 becomes 0). "android_standard", "unknown" and "unsupported" all
 * report "unsupported". SecurityException is caught before Throwable, so a refusal reads as
 * "denied" rather than "failed".
 */
internal fun setAppBadgeCount(context: Context, count: Int): Map<String, Any?> {
    val safeCount = count.coerceAtLeast(0)
    return try {
        when (badgeAdapter(context)) {
            "huawei" -> setHuaweiBadge(context, safeCount)
            "xiaomi_notification" -> setXiaomiBadge(context, safeCount)
            "vivo_originos" -> setVivoOriginBadge(context, safeCount)
            "vivo_funtouch" -> setVivoFuntouchBadge(context, safeCount)
            "oppo_coloros16" -> setOppoBadge(context, safeCount)
            else -> mapOf("applied" to false, "reason" to "unsupported")
        }
    } catch (e: SecurityException) {
        mapOf("applied" to false, "reason" to "denied")
    } catch (e: Throwable) {
        mapOf("applied" to false, "reason" to "failed")
    }
}

/**
 * The first matching manufacturer substring wins, and Locale.ROOT keeps lowercasing independent of
 * the device locale. A null manufacturer becomes "" and falls through to "android_standard".
 */
private fun badgeAdapter(context: Context): String {
    val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
    val adapter = when {
        manufacturer.contains("huawei") || manufacturer.contains("honor") -> "huawei"
        manufacturer.contains("vivo") || manufacturer.contains("iqoo") ->
            if (usesVivoOriginBadgeApi()) "vivo_originos" else "vivo_funtouch"
        manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus") -> {
            // A ColorOS major that is missing or below 16 gives "unsupported"; for example,
            // "V15.0" parses to 15.
            val major = colorOsMajor()
            if (major != null && major >= 16) "oppo_coloros16" else "unsupported"
        }
        manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco") -> "xiaomi_notification"
        else -> "android_standard"
    }
    if (adapter != "android_standard" && adapter != "unsupported") {
        val launcherClass = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.component
            ?.className
        // When the package has no launch intent, launcherClass is null and also fails this
        // comparison, so the result is "unknown".
        if (launcherClass != LAUNCHER_ACTIVITY) return "unknown"
    }
    return adapter
}

/**
 * The returned Bundle is ignored, so success is reported whenever the call does not throw; a
 * SecurityException reaches setAppBadgeCount as "denied".
 */
private fun setHuaweiBadge(context: Context, count: Int): Map<String, Any?> {
    val extra = Bundle()
    extra.putString("package", context.packageName)
    extra.putString("class", LAUNCHER_ACTIVITY)
    extra.putInt("badgenumber", count)
    context.contentResolver.call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra)
    return mapOf("applied" to true, "reason" to "applied")
}

private fun setVivoOriginBadge(context: Context, count: Int): Map<String, Any?> {
    val extra = Bundle()
    extra.putString("package", context.packageName)
    extra.putString("class", LAUNCHER_ACTIVITY)
    extra.putInt("badgenumber", count)
    // The unstable client keeps a crash of the provider's process from taking this process down; a
    // null client, such as when the provider is absent, reports "failed".
    val client = context.contentResolver.acquireUnstableContentProviderClient(
        Uri.parse("content://com.vivo.abe.provider.launcher.notification.num")
    ) ?: return mapOf("applied" to false, "reason" to "failed")
    return try {
        vivoOriginBadgeResult(client.call("change_badge", null, extra))
    } finally {
        releaseProviderClient(client)
    }
}

private fun releaseProviderClient(client: ContentProviderClient) {
    client.close()
}

/**
 * Fire-and-forget broadcast: nothing confirms delivery, yet the result says applied.
 */
private fun setVivoFuntouchBadge(context: Context, count: Int): Map<String, Any?> {
    val intent = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM")
    intent.putExtra("packageName", context.packageName)
    intent.putExtra("className", LAUNCHER_ACTIVITY)
    intent.putExtra("notificationNum", count)
    intent.addFlags(FLAG_RECEIVER_INCLUDE_BACKGROUND)
    context.sendBroadcast(intent)
    return mapOf("applied" to true, "reason" to "applied")
}

/**
 * Applied only when the provider returns a non-null Bundle; the Bundle's contents are only
 * summarized in the log.
 */
private fun setOppoBadge(context: Context, count: Int): Map<String, Any?> {
    val extra = Bundle()
    extra.putInt("app_badge_count", count)
    val startedAt = SystemClock.elapsedRealtime()
    // Nanosecond time acts as an id that links this call's log lines, while startedAt in
    // milliseconds gives the elapsed time.
    val callId = SystemClock.elapsedRealtimeNanos()
    Log.i(
        OPPO_PUSH_LOG_TAG,
        "$OPPO_BADGE_LOG: $count " +
            "phase=start callId=$callId " +
            "package=${context.packageName} launcher=$LAUNCHER_ACTIVITY " +
            "manufacturer=${Build.MANUFACTURER} colorOs=${systemProperty("ro.build.version.oplusrom")} adapter=oppo_coloros16"
    )
    try {
        val result = context.contentResolver.call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extra)
        val applied = result != null
        val reason = if (applied) "applied" else "rejected"
        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
        val resultNull = result == null
        val resultSummary = oppoBadgeResultSummary(result)
        Log.i(
            OPPO_PUSH_LOG_TAG,
            "$OPPO_BADGE_LOG: $count " +
                "phase=result callId=$callId elapsedMs=$elapsedMs resultNull=$resultNull $resultSummary applied=$applied reason=$reason"
        )
        return mapOf("applied" to applied, "reason" to reason)
    } catch (error: Throwable) {
        Log.w(
            OPPO_PUSH_LOG_TAG,
            "$OPPO_BADGE_LOG: $count " +
                "phase=exception callId=$callId " +
                "elapsedMs=${SystemClock.elapsedRealtime() - startedAt} errorType=${error::class.java.simpleName}"
        )
        // Rethrown after logging so setAppBadgeCount still maps the error to "denied" or "failed".
        throw error
    }
}

/**
 * Replays the persisted count, for example after a removal broadcast. With nothing stored (-1) it
 * returns without touching shared state. It queues the stored count only when the queue is empty,
 * so a newer count that is already pending wins. The caller then either becomes the leader and
 * drains, or waits for the current leader.
 */
internal fun reapplyStoredXiaomiBadge(context: Context) {
    val shouldRun = synchronized(xiaomiBadgeGate) {
        val target = readXiaomiBadgeTarget(context)
        // This return leaves reapplyStoredXiaomiBadge itself, because synchronized is inline, and
        // the lock is released on the way out.
        if (target < 0) return
        if (xiaomiBadgePending == null) xiaomiBadgePending = target
        if (xiaomiBadgeRunning) {
            false
        } else {
            xiaomiBadgeRunning = true
            xiaomiBadgeLeaderThread = Thread.currentThread().id
            true
        }
    }
    if (shouldRun) drainXiaomiBadge(context) else awaitXiaomiBadge()
}

/**
 * Persisting and queueing happen under one lock, so the stored target and the pending count follow
 * the same order across threads. A caller that is not the leader waits for the drain to end and
 * reports "unconfirmed", since a later count may have replaced its own.
 */
private fun setXiaomiBadge(context: Context, count: Int): Map<String, Any?> {
    val shouldRun = synchronized(xiaomiBadgeGate) {
        writeXiaomiBadgeTarget(context, count)
        xiaomiBadgePending = count
        if (xiaomiBadgeRunning) {
            false
        } else {
            xiaomiBadgeRunning = true
            xiaomiBadgeLeaderThread = Thread.currentThread().id
            true
        }
    }
    // The leader returns the result for the last count it applied, which may be a later caller's
    // count.
    if (shouldRun) return drainXiaomiBadge(context)

    awaitXiaomiBadge()
    return mapOf("applied" to false, "reason" to "unconfirmed")
}

/**
 * Takes the pending count under the lock, then applies it outside the lock so other threads can
 * queue meanwhile. For example, while 5 is being applied, 7 and then 9 arrive; the next round
 * takes 9 and 7 is never applied. Clearing the running flag and notifying happen in the same
 * critical section that saw the empty queue, so a request that arrives later finds running false
 * and leads itself.
 */
private fun drainXiaomiBadge(context: Context): Map<String, Any?> {
    var result: Map<String, Any?> = mapOf("applied" to false, "reason" to "unconfirmed")
    while (true) {
        val count = synchronized(xiaomiBadgeGate) {
            val next = xiaomiBadgePending
            if (next == null) {
                xiaomiBadgeRunning = false
                xiaomiBadgeLeaderThread = -1L
                xiaomiBadgeGate.notifyAll()
                xiaomiBadgePending = null
                null
            } else {
                xiaomiBadgePending = null
                next
            }
        } ?: break
        result = try {
            applyXiaomiShade(context, count)
        } catch (e: Throwable) {
            mapOf("applied" to false, "reason" to "failed")
        }
    }
    return result
}

/**
 * Returns at once on the leader thread, which would otherwise wait on itself. After an interrupt
 * it restores the interrupt status and returns without waiting further.
 */
private fun awaitXiaomiBadge() {
    synchronized(xiaomiBadgeGate) {
        if (xiaomiBadgeLeaderThread == Thread.currentThread().id) return
        try {
            // The loop re-checks the flag after every wakeup, including spurious ones.
            while (xiaomiBadgeRunning) xiaomiBadgeGate.wait()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}

/**
 * True only if a different count has been queued since this one was taken; for example, applying 4
 * with 4 pending is not superseded.
 */
private fun xiaomiBadgeSuperseded(count: Int): Boolean =
    synchronized(xiaomiBadgeGate) {
        val pending = xiaomiBadgePending
        pending != null && pending != count
    }

private fun readXiaomiBadgeTarget(context: Context): Int =
    context.getSharedPreferences(XIAOMI_BADGE_PREFS, Context.MODE_PRIVATE)
        .getInt(XIAOMI_BADGE_TARGET, -1)

/**
 * commit writes synchronously, so the target is stored before the count is queued; the caller
 * holds the gate during the write.
 */
private fun writeXiaomiBadgeTarget(context: Context, count: Int) {
    context.getSharedPreferences(XIAOMI_BADGE_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putInt(XIAOMI_BADGE_TARGET, count)
        .commit()
}

/**
 * The supersede check runs before any work, before each rewrite and before the final cancel, so
 * work on a stale count stops early. With notifications disabled, the fallback is removed and
 * "denied" returned. With no eligible shade entries, the fallback notification carries the count.
 * Otherwise the count is spread over the entries, and only those not already in the wanted state
 * are reposted.
 */
@SuppressLint("NewApi")
private fun applyXiaomiShade(context: Context, count: Int): Map<String, Any?> {
    if (xiaomiBadgeSuperseded(count)) return mapOf("applied" to false, "reason" to "unconfirmed")
    val manager = context.getSystemService(NotificationManager::class.java)
        ?: return mapOf("applied" to false, "reason" to "failed")
    if (!xiaomiNotificationsEnabled(manager)) {
        manager.cancel(XIAOMI_BADGE_NOTIFICATION_ID)
        return mapOf("applied" to false, "reason" to "denied")
    }
    ensureXiaomiBadgeChannel(manager)

    val entries = xiaomiShadeEntries(manager)
    if (entries.isEmpty()) return postOrClearOwnedXiaomiBadge(context, manager, count)

    entries.forEachIndexed { index, entry ->
        if (xiaomiBadgeSuperseded(count)) return mapOf("applied" to false, "reason" to "unconfirmed")
        // For example, count 5 over three entries: used is 3, entry 0 gets 5 - 2 = 3 and the
        // others 1 each, totalling 5.
        val contribution = xiaomiShadeContribution(count, entries.size, index)
        if (!shadeEntryMatches(entry.notification, contribution)) {
            rewriteShadeEntry(context, manager, entry, contribution)
        }
    }
    if (xiaomiBadgeSuperseded(count)) return mapOf("applied" to false, "reason" to "unconfirmed")
    // The shade entries carry the count, so the app's own fallback notification is removed.
    manager.cancel(XIAOMI_BADGE_NOTIFICATION_ID)
    return mapOf("applied" to false, "reason" to "unconfirmed")
}

// The first entry takes the remainder of the count, the next ones one each, the rest none.
private fun xiaomiShadeContribution(count: Int, size: Int, index: Int): Int {
    val used = minOf(count, size)
    if (index >= used) return 0
    if (index == 0) return count - (used - 1)
    return 1
}

@SuppressLint("NewApi")
private fun xiaomiNotificationsEnabled(manager: NotificationManager): Boolean =
    manager.areNotificationsEnabled()

/**
 * Created once, on API 26 and later only; if the channel already exists it is left as it is,
 * including any importance or badge setting the user changed.
 */
private fun ensureXiaomiBadgeChannel(manager: NotificationManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    if (manager.getNotificationChannel(XIAOMI_BADGE_CHANNEL_ID) != null) return
    val channel = NotificationChannel(
        XIAOMI_BADGE_CHANNEL_ID,
        "未读提醒",
        NotificationManager.IMPORTANCE_LOW
    ).apply {
        setShowBadge(true)
        setSound(null, null)
        enableVibration(false)
    }
    manager.createNotificationChannel(channel)
}

/**
 * Before API 26 there are no channels, so the check never blocks; a missing channel, importance
 * NONE or disabled badges count as blocked.
 */
private fun xiaomiBadgeChannelBlocked(manager: NotificationManager): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    val channel = manager.getNotificationChannel(XIAOMI_BADGE_CHANNEL_ID) ?: return true
    return channel.importance == NotificationManager.IMPORTANCE_NONE || !channel.canShowBadge()
}

@SuppressLint("NewApi")
private fun postOrClearOwnedXiaomiBadge(context: Context, manager: NotificationManager, count: Int): Map<String, Any?> {
    if (count == 0 || xiaomiBadgeChannelBlocked(manager)) {
        manager.cancel(XIAOMI_BADGE_NOTIFICATION_ID)
        return mapOf("applied" to false, "reason" to if (count == 0) "unconfirmed" else "denied")
    }
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: return mapOf("applied" to false, "reason" to "failed")
    val contentIntent = PendingIntent.getActivity(
        context,
        XIAOMI_BADGE_NOTIFICATION_ID,
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // applicationInfo.icon is 0 when the app declares no icon, and the platform chat icon is used
    // instead.
    val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_chat
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(context, XIAOMI_BADGE_CHANNEL_ID)
    } else {
        Notification.Builder(context)
    }
    val notification = builder
        .setSmallIcon(icon)
        .setContentTitle("未读提醒")
        .setContentText("你有 $count 条未读")
        .setNumber(count)
        .setOnlyAlertOnce(true)
        .setAutoCancel(false)
        .setContentIntent(contentIntent)
        .setDeleteIntent(xiaomiBadgeRemovalIntent(context))
        .build()
    manager.notify(XIAOMI_BADGE_NOTIFICATION_ID, notification)
    return mapOf("applied" to false, "reason" to "unconfirmed")
}

@SuppressLint("NewApi")
private fun xiaomiShadeEntries(manager: NotificationManager): List<StatusBarNotification> =
    manager.activeNotifications
        .filter { entry ->
            // Skip the app's own untagged fallback badge notification.
            if (entry.id == XIAOMI_BADGE_NOTIFICATION_ID && entry.tag == null) return@filter false

            val notification = entry.notification
            val hold = notification.extras.getBoolean(EXTRA_BADGE_HOLD)
            if (hold) xiaomiChannelShowsBadge(notification, manager)
            else countsTowardXiaomiBadge(notification, manager)
        }
        .sortedWith(compareBy({ it.tag ?: "" }, { it.id }))

/**
 * True when the entry is already in the wanted state, so it is not reposted. For example,
 * contribution 1 with number 0, no hold and no progress matches, because 0 counts as 1;
 * contribution 0 matches only when the entry is held and shows progress.
 */
private fun shadeEntryMatches(notification: Notification, contribution: Int): Boolean {
    if (!notification.extras.getBoolean(EXTRA_BADGE_WATCH)) return false
    val desiredHold = contribution <= 0
    val hold = notification.extras.getBoolean(EXTRA_BADGE_HOLD)
    val progress = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 ||
        notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)
    if (desiredHold) return hold && progress

    val desiredNumber = if (notification.number > 0) notification.number else 1
    return !hold && !progress && desiredNumber == contribution
}

@SuppressLint("NewApi")
private fun rewriteShadeEntry(
    context: Context,
    manager: NotificationManager,
    entry: StatusBarNotification,
    contribution: Int
) {
    // recoverBuilder starts from the posted notification, so its content is kept, and the watch
    // flag marks it as managed.
    val builder = Notification.Builder.recoverBuilder(context, entry.notification)
    builder.extras.putBoolean(EXTRA_BADGE_WATCH, true)
    if (contribution <= 0) {
        // A held entry has no number and an empty progress bar.
        builder.extras.putBoolean(EXTRA_BADGE_HOLD, true)
        builder.setNumber(0)
        // The progress max of 1 is what shadeEntryMatches reads as the progress of a held entry.
        builder.setProgress(1, 0, false)
    } else {
        // The builder adopted the posted notification, whose extras the builder's own only add to,
        // so the hold flag and progress extras are removed there. The entry then counts again.
        entry.notification.extras.remove(EXTRA_BADGE_HOLD)
        entry.notification.extras.remove(Notification.EXTRA_PROGRESS)
        entry.notification.extras.remove(Notification.EXTRA_PROGRESS_MAX)
        entry.notification.extras.remove(Notification.EXTRA_PROGRESS_INDETERMINATE)
        builder.setNumber(contribution)
    }
    // Keeps the repost from sounding or vibrating again.
    builder.setOnlyAlertOnce(true)
    builder.setDeleteIntent(xiaomiBadgeRemovalIntent(context))
    val refreshed = builder.build()
    val tag = entry.tag
    // Reposting with the same tag and id replaces the entry in place instead of adding a new one.
    if (tag == null) manager.notify(entry.id, refreshed) else manager.notify(tag, entry.id, refreshed)
}

/**
 * Explicit component, fixed request code and FLAG_UPDATE_CURRENT make every notification share one
 * PendingIntent.
 */
private fun xiaomiBadgeRemovalIntent(context: Context): PendingIntent {
    val removal = Intent(context, XiaomiBadgeRemovalReceiver::class.java)
        .setAction(XIAOMI_BADGE_REMOVED_ACTION)
    return PendingIntent.getBroadcast(
        context,
        XIAOMI_BADGE_NOTIFICATION_ID,
        removal,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

/**
 * Ongoing, foreground-service (API 29 and later), progress-bar, media-session and MediaStyle
 * notifications are excluded; any other notification counts if its channel shows badges.
 */
private fun countsTowardXiaomiBadge(notification: Notification, manager: NotificationManager): Boolean {
    if (notification.flags and Notification.FLAG_ONGOING_EVENT != 0) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        notification.flags and Notification.FLAG_FOREGROUND_SERVICE != 0
    ) return false

    val extras = notification.extras
    if (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) return false
    if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) return false
    if (extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) return false

    val template = extras.getString(Notification.EXTRA_TEMPLATE).orEmpty()
    if (template.contains("MediaStyle")) return false

    return xiaomiChannelShowsBadge(notification, manager)
}

@SuppressLint("NewApi")
private fun xiaomiChannelShowsBadge(notification: Notification, manager: NotificationManager): Boolean {
    // Before API 26, a notification without a channel id, or one whose channel is missing is
    // treated as showing a badge.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    val channelId = notification.channelId ?: return true
    val channel = manager.getNotificationChannel(channelId)
    return channel == null ||
        (channel.importance != NotificationManager.IMPORTANCE_NONE && channel.canShowBadge())
}

@Suppress("DEPRECATION")
private fun oppoBadgeResultSummary(result: Bundle?): String {
    if (result == null) {
        return "resultEmpty=unknown resultKeys=[] resultCodes={}"
    }
    // Only known status keys are reported; string values are truncated to one line.
    return runCatching {
        val keys = result.keySet().sorted().take(32)
        val codeKeys = setOf("result", "code", "status", "error_code", "return_code", "errorCode", "resultCode")
        val codes = keys
            .filter { it in codeKeys }
            .joinToString(",") { key ->
                val value = when (val boxed = result.get(key)) {
                    null -> "null"
                    is Number, is Boolean -> boxed.toString()
                    is String -> boxed.take(128).replace('\n', ' ').replace('\r', ' ')
                    else -> "<${boxed.javaClass.simpleName}>"
                }
                "$key=$value"
            }
        "resultEmpty=${result.isEmpty} " +
            "resultKeys=$keys resultCodes={$codes}"
    }.getOrElse { "resultDetails=unavailable" }
}

private fun vivoOriginBadgeResult(result: Bundle?): Map<String, Any?> {
    // The containsKey check stops getInt's default of 0 from being read as applied; a missing
    // Bundle or key falls to "failed".
    return when (result?.takeIf { it.containsKey("result") }?.getInt("result")) {
        VIVO_BADGE_APPLIED -> mapOf("applied" to true, "reason" to "applied")
        VIVO_BADGE_PERMISSION_DENIED,
        VIVO_BADGE_MASTER_SWITCH_OFF,
        VIVO_BADGE_APP_SWITCH_OFF -> mapOf("applied" to false, "reason" to "denied")
        else -> mapOf("applied" to false, "reason" to "failed")
    }
}

/**
 * The family is checked in the order origin, funtouch, vos. For example, funtouch "12.1" is true
 * and "11.1" is false; a missing family gives false, which selects "vivo_funtouch".
 */
private fun usesVivoOriginBadgeApi(): Boolean {
    val family = systemProperty("ro.vivo.os.name") ?: ""
    val version = systemProperty("ro.vivo.os.version")
    return when {
        family.contains("origin", ignoreCase = true) -> true
        family.contains("funtouch", ignoreCase = true) -> osVersionAtLeast(version, 12, 0)
        family.contains("vos", ignoreCase = true) -> osVersionAtLeast(version, 2, 0)
        else -> false
    }
}

/**
 * Uses the first number group in the string, with a missing minor read as 0; for example, "v2.1"
 * gives 2.1, which meets 2.0.
 */
private fun osVersionAtLeast(version: String?, requiredMajor: Int, requiredMinor: Int): Boolean {
    if (version.isNullOrBlank()) return false
    val match = Regex("""(\d+)(?:\.(\d+))?""").find(version) ?: return false
    val major = match.groupValues[1].toIntOrNull() ?: return false
    val minor = match.groupValues[2].toIntOrNull() ?: 0
    return major > requiredMajor || (major == requiredMajor && minor >= requiredMinor)
}

/**
 * Takes the first run of digits, so "V16.0" gives 16; an absent property gives null.
 */
private fun colorOsMajor(): Int? =
    systemProperty("ro.build.version.oplusrom")
        ?.let { Regex("(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() }

/**
 * Reads the property by reflection because SystemProperties is hidden; a blank value or any
 * failure gives null, and values are trimmed.
 */
private fun systemProperty(key: String): String? =
    runCatching {
        val clazz = Class.forName("android.os.SystemProperties")
        val getter = clazz.getMethod("get", String::class.java)
        (getter.invoke(null, key) as? String)?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()
