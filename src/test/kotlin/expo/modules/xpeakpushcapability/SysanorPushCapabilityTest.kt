/*
 * Checks the push capability module against the vivo, OPPO and Xiaomi push services, using the
 * maker set by a "device" step. It covers availability, registration ids, a late Xiaomi token,
 * notification clicks and foreground arrivals. A click can come from the launch intent, a later
 * intent or a broadcast. A launch click is taken once through a consume call, while other clicks
 * and arrivals come out as "event" lines once a listener is attached. A click that arrives with no
 * listener is held for the next one, and a repeat of the same click is dropped. The last test
 * checks how push failures are described.
 */
package expo.modules.xpeakpushcapability

import example.SessionTest
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class SysanorPushCapabilityTest : SessionTest() {
  /**
   * Expected availability JSON: gms and hms are false with null statuses on every device tested
   * here, and manufacturer and brand both equal the maker.
   */
  private fun availability(maker: String, vpush: Boolean, opush: Boolean, mipush: Boolean) =
    "= {\"gms\":false,\"hms\":false,\"vpush\":$vpush,\"opush\":$opush,\"mipush\":$mipush,\"gmsStatus\":null,\"hmsStatus\":null,\"manufacturer\":\"$maker\",\"brand\":\"$maker\"}"

  @Test
  fun availabilityFollowsTheDevicesMaker() {
    play("device Google")
    assertEquals(availability("Google", false, false, false), call("SysanorPushCapability.getAvailability()"))
    play("device vivo")
    assertEquals(availability("vivo", true, false, false), call("SysanorPushCapability.getAvailability()"))
    play("device Xiaomi")
    assertEquals(availability("Xiaomi", false, false, true), call("SysanorPushCapability.getAvailability()"))
    play("device OPPO")
    assertEquals(availability("OPPO", false, true, false), call("SysanorPushCapability.getAvailability()"))
  }

  @Test
  fun eachServiceGivesThisInstallOneRegIdOnItsMakersDevice() {
    // Each id getter is paired with the one maker whose service answers it, and calling twice must
    // give the same non-null id.
    for ((maker, function) in listOf("vivo" to "getRegId", "OPPO" to "getOppoRegId", "Xiaomi" to "getXiaomiRegId")) {
      play("device $maker")
      val regId = call("SysanorPushCapability.$function()")
      assertNotEquals("= null", regId)
      assertEquals(regId, call("SysanorPushCapability.$function()"))
    }
  }

  @Test
  fun regIdsAreNullOnAnotherMakersDevice() {
    play("device Google")
    for (function in listOf("getRegId", "getOppoRegId", "getXiaomiRegId")) assertEquals("= null", call("SysanorPushCapability.$function()"))
  }

  @Test
  fun aTokenAfterTheTimeoutGoesToTheLateTokenEventOnce() {
    // On a Google device the Xiaomi id getter gives null, and a register broadcast arriving
    // afterwards is reported through onXiaomiRegId instead.
    play("device Google", "listen SysanorPushCapability.onXiaomiRegId")
    assertEquals("= null", call("SysanorPushCapability.getXiaomiRegId()"))
    val register = "broadcast com.xiaomi.mipush.RECEIVE_MESSAGE {\"command\":\"register\",\"resultCode\":0,\"commandArguments\":\"late-token\"}"
    assertEquals(listOf("event SysanorPushCapability.onXiaomiRegId {\"token\":\"late-token\"}"), play(register))
    // Sending the same register broadcast again emits no second event.
    assertEquals(emptyList<String>(), play(register))
  }

  @Test
  fun aClickThatLaunchedTheAppIsConsumedOnce() {
    play("start {\"push_provider\":\"oppo\",\"deep_link\":\"sysanor://a\",\"delivery_id\":\"launch-1\"}")
    // The returned fields come out in key order (deep_link, delivery_id, push_provider), whatever
    // their order in the launch extras.
    assertEquals("= {\"deep_link\":\"sysanor://a\",\"delivery_id\":\"launch-1\",\"push_provider\":\"oppo\"}", call("SysanorPushCapability.consumeInitialOppoClick()"))
    assertEquals("= null", call("SysanorPushCapability.consumeInitialOppoClick()"))
  }

  @Test
  fun anOppoClickIsRecognisedByItsActionParameters() {
    // The click's fields sit in a JSON string under action_parameters; they are unpacked and
    // recognised as OPPO because push_provider is "oppo", so the vivo consumer gets null.
    play("start {\"action_parameters\":\"{\\\"push_provider\\\":\\\"oppo\\\",\\\"deep_link\\\":\\\"sysanor://p\\\",\\\"delivery_id\\\":\\\"nested-1\\\"}\"}")
    assertEquals("= null", call("SysanorPushCapability.consumeInitialVivoClick()"))
    assertEquals("= {\"deep_link\":\"sysanor://p\",\"delivery_id\":\"nested-1\",\"push_provider\":\"oppo\"}", call("SysanorPushCapability.consumeInitialOppoClick()"))
  }

  @Test
  fun aVivoClickFiresItsEventOnceAndARepeatIsDropped() {
    val click = "intent {\"deep_link\":\"sysanor://b\",\"vivo_push_messageId\":9001}"
    // The numeric vivo_push_messageId 9001 is passed on as the string "9001".
    val event = "event SysanorPushCapability.onVivoNotificationOpened {\"deep_link\":\"sysanor://b\",\"vivo_push_messageId\":\"9001\"}"
    assertEquals(listOf(event), play("listen SysanorPushCapability.onVivoNotificationOpened", click))
    // The same click with the same message id is dropped the second time.
    assertEquals(emptyList<String>(), play(click))
  }

  @Test
  fun aClickQueuedWithNoListenerGoesToTheNextListener() {
    play("intent {\"deep_link\":\"sysanor://q\",\"delivery_id\":\"queued-1\"}")
    assertEquals(
      listOf("event SysanorPushCapability.onVivoNotificationOpened {\"deep_link\":\"sysanor://q\",\"delivery_id\":\"queued-1\"}"),
      play("listen SysanorPushCapability.onVivoNotificationOpened"),
    )
  }

  @Test
  fun aXiaomiClickBroadcastFiresItsEvent() {
    play("listen SysanorPushCapability.onXiaomiNotificationOpened")
    assertEquals(
      listOf("event SysanorPushCapability.onXiaomiNotificationOpened {\"deep_link\":\"sysanor://c\",\"push_provider\":\"xiaomi\"}"),
      play("broadcast com.xiaomi.mipush.RECEIVE_MESSAGE {\"content\":\"{\\\"deep_link\\\":\\\"sysanor://c\\\",\\\"push_provider\\\":\\\"xiaomi\\\"}\"}"),
    )
  }

  @Test
  fun foregroundArrivalsFireTheirEvents() {
    play("listen SysanorPushCapability.onVivoForegroundMessage", "listen SysanorPushCapability.onXiaomiForegroundMessage")
    // Foreground arrival events carry an empty payload, whatever fields the broadcast had.
    assertEquals(listOf("event SysanorPushCapability.onVivoForegroundMessage {}"), play("broadcast com.vivo.pushclient.action.RECEIVE {\"event\":\"foreground\",\"title\":\"t\"}"))
    assertEquals(listOf("event SysanorPushCapability.onXiaomiForegroundMessage {}"), play("broadcast com.xiaomi.mipush.MESSAGE_ARRIVED {\"content\":\"c\"}"))
  }

  @Test
  fun pushFailureDetailRedactsTokensAndNamesTheRootCause() {
    val error = InvocationTargetException(IllegalStateException("rejected token abcdefghijklmnopqrstuvwxyz0123 now"))
    // The wrapped cause is named with its message, and a long run of letters and digits in that
    // message is replaced by [redacted]; an exception with no message gives just its class name.
    assertEquals("InvocationTargetException cause=IllegalStateException:rejected token [redacted] now", pushFailureDetail(error))
    assertEquals("IllegalStateException", pushFailureDetail(IllegalStateException()))
  }
}
