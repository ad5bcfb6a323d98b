/*
 * Checks the push capability module's app badge support across device makers, each set up by a
 * "device" step that can carry system properties. getBadgeCapability picks an adapter from the
 * maker and its OS name and version. setBadgeCount then reports whether a launcher took the count.
 * On Xiaomi the count goes on notifications instead, and the test shows how it is spread over
 * existing entries. A test content provider stands in for the vivo launcher so that each launcher
 * answer and exception can be mapped to a reason.
 */
package expo.modules.xpeakpushcapability

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import device.Launchers
import example.SessionTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class AppBadgeTest : SessionTest() {
  private val applied = "= {\"applied\":true,\"reason\":\"applied\"}"
  private val unsupported = "= {\"applied\":false,\"reason\":\"unsupported\"}"

  /**
   * Expected capability JSON: permission is "unknown" in every case here, and launcherActivity is
   * null where no launcher adapter applies (Google, OPPO before V16).
   */
  private fun capability(adapter: String, launcher: Boolean = true) =
    "= {\"adapter\":\"$adapter\",\"permission\":\"unknown\",\"launcherActivity\":${if (launcher) "\"com.sysanor.sysanor.MainActivity\"" else "null"}}"

  @Test
  fun theAdapterFollowsTheMakerAndItsOs() {
    // Version thresholds as tested: vivo Funtouch 11.0 gives vivo_funtouch but 12.0 gives
    // vivo_originos, vos 1.9 gives funtouch but 2 gives originos, and OPPO oplusrom V16.0 is
    // supported while V15.0 is not.
    val devices = listOf(
      "device Google" to capability("android_standard", false),
      "device HUAWEI" to capability("huawei"),
      "device vivo ro.vivo.os.name=OriginOS ro.vivo.os.version=4.0" to capability("vivo_originos"),
      "device vivo ro.vivo.os.name=Funtouch ro.vivo.os.version=11.0" to capability("vivo_funtouch"),
      "device vivo ro.vivo.os.name=Funtouch ro.vivo.os.version=12.0" to capability("vivo_originos"),
      "device vivo ro.vivo.os.name=vos ro.vivo.os.version=1.9" to capability("vivo_funtouch"),
      "device vivo ro.vivo.os.name=vos ro.vivo.os.version=2" to capability("vivo_originos"),
      "device OPPO ro.build.version.oplusrom=V16.0" to capability("oppo_coloros16"),
      "device OPPO ro.build.version.oplusrom=V15.0" to capability("unsupported", false),
      "device Xiaomi" to capability("xiaomi_notification"),
    )
    // The device line doubles as the assertion message, and only the last printed line (the
    // capability call's result) is compared.
    for ((device, expected) in devices) assertEquals(device, expected, play(device, "SysanorPushCapability.getBadgeCapability()").last())
  }

  @Test
  fun eachLauncherTakesTheCount() {
    // With no device step yet, the default device gets no launcher badge.
    assertEquals(unsupported, call("SysanorPushCapability.setBadgeCount(5)"))
    for (device in listOf("HUAWEI", "vivo ro.vivo.os.name=OriginOS ro.vivo.os.version=4.0", "vivo ro.vivo.os.name=Funtouch ro.vivo.os.version=11.0", "OPPO ro.build.version.oplusrom=V16.0")) {
      play("device $device")
      assertEquals(applied, call("SysanorPushCapability.setBadgeCount(5)"))
      // The badge line is named by the maker, the first word of the device string.
      assertPrinted("phone badge ${device.substringBefore(' ')} launcher=5", play("phone"))
      // A negative count is stored as 0: -3 gives launcher=0 yet still reports applied.
      assertEquals(applied, call("SysanorPushCapability.setBadgeCount(-3)"))
      assertPrinted("phone badge ${device.substringBefore(' ')} launcher=0", play("phone"))
    }
    play("device OPPO ro.build.version.oplusrom=V15.0")
    assertEquals(unsupported, call("SysanorPushCapability.setBadgeCount(5)"))
  }

  @Test
  fun onXiaomiTheFallbackNotificationCarriesTheCountAndComesBackWhenRemoved() {
    play("device Xiaomi")
    // Xiaomi has no launcher that confirms the count, so the result is "unconfirmed" even though a
    // fallback notification is posted.
    assertEquals("= {\"applied\":false,\"reason\":\"unconfirmed\"}", call("SysanorPushCapability.setBadgeCount(4)"))
    val shown = listOf("phone notification id=71001 number=4 title=未读提醒")
    assertEquals(shown, play("phone").drop(1))
    // After the user dismisses it, the fallback notification with the same id and number is shown
    // again.
    assertEquals(shown, play("dismiss", "phone").drop(1))
    // A count of 0 removes the fallback notification altogether.
    assertEquals(listOf("phone notifications none"), play("SysanorPushCapability.setBadgeCount(0)", "phone").drop(2))
  }

  @Test
  fun onXiaomiTheCountIsSpreadOverTheShadesEntries() {
    play("device Xiaomi", "start")
    val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel("lessons", "Lessons", NotificationManager.IMPORTANCE_DEFAULT))
    for (id in 1..3) manager.notify(id, Notification.Builder(RuntimeEnvironment.getApplication(), "lessons").setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("n$id").build())
    fun entries() = manager.activeNotifications.sortedBy { it.id }.map { it.notification }
    play("SysanorPushCapability.setBadgeCount(5)")
    // Three existing entries share a count of 5 as 3, 1, 1, with the first taking the remainder; a
    // count of 2 gives 1, 1, 0, and going back to 5 restores 3, 1, 1.
    assertEquals(listOf(3, 1, 1), entries().map { it.number })
    play("SysanorPushCapability.setBadgeCount(2)")
    assertEquals(listOf(1, 1, 0), entries().map { it.number })
    play("SysanorPushCapability.setBadgeCount(5)")
    assertEquals(listOf(3, 1, 1), entries().map { it.number })
    // The count is put only in Notification.number; the progress-max extra stays 0 on every entry.
    assertEquals(listOf(0, 0, 0), entries().map { it.extras.getInt(Notification.EXTRA_PROGRESS_MAX) })
  }

  @Test
  fun launcherAnswersAndErrorsMapToDeniedOrFailed() {
    play("device vivo ro.vivo.os.name=OriginOS ro.vivo.os.version=4.0")
    Robolectric.setupContentProvider(AnsweringProvider::class.java, "com.vivo.abe.provider.launcher.notification.num")
    // Result codes 1023 and 2005 and a SecurityException map to "denied"; an empty bundle or any
    // other exception maps to "failed".
    val answers = listOf(
      { Bundle().apply { putInt("result", 1023) } } to "denied",
      { Bundle().apply { putInt("result", 2005) } } to "denied",
      { Bundle() } to "failed",
      { throw SecurityException("no badge permission") } to "denied",
      { throw IllegalStateException("launcher busy") } to "failed",
    )
    for ((answer, reason) in answers) {
      AnsweringProvider.answer = answer
      assertEquals("= {\"applied\":false,\"reason\":\"$reason\"}", call("SysanorPushCapability.setBadgeCount(1)"))
    }
  }

  /** A launcher badge provider giving the answer a test sets. */
  class AnsweringProvider : Launchers.BadgeProvider() {
    /**
     * Whatever the current answer lambda returns or throws goes straight back to the module's
     * launcher call.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = answer()

    companion object {
      // A shared companion value, so the last answer set by a test stays in place until another
      // test replaces it.
      var answer: () -> Bundle? = { null }
    }
  }
}
