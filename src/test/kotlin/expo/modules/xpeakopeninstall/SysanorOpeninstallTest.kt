/*
 * Drives the SysanorOpeninstall module through a scripted session and checks what it prints back.
 * A value comes back as "= " followed by JSON, and an error as "! " with a code and a message. The
 * tests cover several behaviours: an installation id that survives a restart, a launch or intent
 * link held until initialize and then handed out once, which links count, install attribution from
 * the opening link, and which report points are accepted before and after disable. Before each
 * test, the process-wide OpeninstallRuntime is put back so one test's initialize or disable is not
 * seen by the next.
 */
package expo.modules.xpeakopeninstall

import example.SessionTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SysanorOpeninstallTest : SessionTest() {
  private val summer = "= {\"status\":\"success\",\"channel\":\"summer\",\"data\":\"{\\\"code\\\":\\\"7\\\"}\"}"

  @Before
  fun freshRuntime() {
    // OpeninstallRuntime is an object shared across tests, so its disabled and initialized state
    // has to be reset here rather than by a new session.
    OpeninstallRuntime.disable()
    OpeninstallRuntime.initialized = false
  }

  @Test
  fun getInstallationKeepsOneIdentityAcrossStarts() {
    val first = call("SysanorOpeninstall.getInstallation()")
    // The id is 36 characters of lowercase hex and dashes, and observedAt is an ISO-8601 UTC
    // timestamp ending in Z.
    assertTrue(first, first.matches(Regex("""= \{"id":"[0-9a-f-]{36}","observedAt":"\d{4}-\d\d-\d\dT[0-9:.]+Z"}""")))
    assertEquals(first, call("SysanorOpeninstall.getInstallation()"))
    // Ending the session and calling again still gives the identical id and time, so the identity
    // outlives the session.
    session.finish()
    assertEquals(first, call("SysanorOpeninstall.getInstallation()"))
  }

  @Test
  fun initializeInTheForeground() {
    assertEquals("= true", call("SysanorOpeninstall.initialize()"))
  }

  @Test
  fun theLaunchLinkIsReplayedAtInitializeAndHandedOutOnce() {
    play("start sysanor://open?channel=summer&code=7", "SysanorOpeninstall.initialize()")
    assertEquals(summer, call("SysanorOpeninstall.consumeWakeup()"))
    // A second consume after the replayed link gives null, so the wake-up is handed out only once.
    assertEquals("= null", call("SysanorOpeninstall.consumeWakeup()"))
    // Initializing again does not replay the launch link a second time.
    play("SysanorOpeninstall.initialize()")
    assertEquals("= null", call("SysanorOpeninstall.consumeWakeup()"))
  }

  @Test
  fun linksMatchByCustomSchemeAloneOrHttpsWithTheHost() {
    val autumn = "= {\"status\":\"success\",\"channel\":\"autumn\",\"data\":\"{\\\"k\\\":\\\"v\\\"}\"}"
    // A link before initialize is held, and replayed once at initialize.
    play("start", "intent https://link.sysanor.example/x?channel=autumn&k=v", "SysanorOpeninstall.initialize()")
    assertEquals(autumn, call("SysanorOpeninstall.consumeWakeup()"))
    // Once initialized, a new https intent on the same host is delivered straight away; the path
    // (y instead of x) plays no part.
    play("intent https://link.sysanor.example/y?channel=autumn&k=v")
    assertEquals(autumn, call("SysanorOpeninstall.consumeWakeup()"))
    // Neither a different host nor the http scheme matches, so neither leaves anything to consume.
    play("intent https://other.example/x?channel=autumn", "intent http://link.sysanor.example/x?channel=autumn")
    assertEquals("= null", call("SysanorOpeninstall.consumeWakeup()"))
    // The custom scheme matches on any host; with no channel parameter, channel is null while code
    // still goes to data.
    play("intent sysanor://any.host/?code=7")
    assertEquals("= {\"status\":\"success\",\"channel\":null,\"data\":\"{\\\"code\\\":\\\"7\\\"}\"}", call("SysanorOpeninstall.consumeWakeup()"))
    // A link with no query at all gives status "empty" with both channel and data null.
    play("intent sysanor://open")
    assertEquals("= {\"status\":\"empty\",\"channel\":null,\"data\":null}", call("SysanorOpeninstall.consumeWakeup()"))
  }

  @Test
  fun installAttributionComesFromTheLinkThatOpenedAFreshInstall() {
    play("start sysanor://open?channel=summer&code=7", "SysanorOpeninstall.initialize()")
    assertEquals(summer, call("SysanorOpeninstall.getInstallAttribution()"))
  }

  @Test
  fun installAttributionIsEmptyWithoutSuchALink() {
    play("SysanorOpeninstall.initialize()")
    assertEquals("= {\"status\":\"empty\",\"channel\":null,\"data\":null}", call("SysanorOpeninstall.getInstallAttribution()"))
  }

  @Test
  fun reportsTakeOnlyTheKnownPointsAndStopAfterDisable() {
    play("SysanorOpeninstall.initialize()")
    assertEquals("= null", call("SysanorOpeninstall.reportRegister()"))
    assertEquals("= null", call("SysanorOpeninstall.reportEffectPoint(\"first_payment\", 1)"))
    // Only point "first_payment" with value 1 is accepted; another name or another value fails a
    // require, which surfaces as ERR_UNEXPECTED with Kotlin's default "Failed requirement."
    // message.
    assertEquals("! ERR_UNEXPECTED Failed requirement.", call("SysanorOpeninstall.reportEffectPoint(\"other\", 1)"))
    assertEquals("! ERR_UNEXPECTED Failed requirement.", call("SysanorOpeninstall.reportEffectPoint(\"first_payment\", 2)"))
    assertEquals("= null", call("SysanorOpeninstall.disable()"))
    // After disable, reports fail with an error, while attribution answers with status "error"
    // instead of failing.
    assertEquals("! ERR_UNEXPECTED Openinstall is disabled", call("SysanorOpeninstall.reportRegister()"))
    assertEquals("= {\"status\":\"error\"}", call("SysanorOpeninstall.getInstallAttribution()"))
  }
}
