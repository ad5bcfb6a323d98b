/*
 * Drives the RTM module against RtmClient, whose static settings presenceAvailable,
 * presenceSnapshotDelayMs and tokenLifetimeMs shape each case and are put back after it. A second
 * client, peer, acts as another user of the same app to produce joins, messages and leaves. Most
 * cases play lines and compare the printed events and results. The supersede cases instead call
 * the host with their own promises, so that a connect or a presence upgrade is still pending when
 * a disconnect arrives, and they use reflection to set this up or to shorten the probe timeout.
 */
package expo.modules.xpeakagorartm

import example.SessionTest
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.Promise
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConfig
import io.agora.rtm.RtmEventListener
import io.agora.rtm.SubscribeOptions
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

class SysanorAgoraRtmTest : SessionTest() {
  /**
   * Valid connect arguments; the app id matches peer's, so both clients use the same service app.
   */
  private val connect = "SysanorAgoraRtm.connect({\"appId\":\"app\",\"userId\":\"u1\",\"token\":\"t1\"})"

  /** Another user on the same service. */
  private val peer = RtmClient(RtmConfig.Builder("app", "u2").eventListener(object : RtmEventListener {}).build())
  private val ignored = object : ResultCallback<Void> {
    override fun onSuccess(responseInfo: Void?) {}
    override fun onFailure(errorInfo: ErrorInfo) {}
  }

  @After
  fun restoreService() {
    // These settings are static on RtmClient and outlive a test, so each is reset: presence is
    // made available, the snapshot delay is removed, and the token lifetime returns to 24 ×
    // 3,600,000 = 86,400,000 ms, one day.
    peer.logout(ignored)
    RtmClient.presenceAvailable = true
    RtmClient.presenceSnapshotDelayMs = 0
    RtmClient.tokenLifetimeMs = 24 * 3_600_000L
  }

  /** A promise as JavaScript holds it: "resolved" or the rejection's code goes to settled. */
  private fun promise(settled: (String) -> Unit) = object : Promise {
    override fun resolve(value: Any?) = settled("resolved")
    override fun reject(code: String, message: String?, cause: Throwable?) = settled(code)
  }

  private fun listen() = play("listen SysanorAgoraRtm.onStatus", "listen SysanorAgoraRtm.onMessage", "listen SysanorAgoraRtm.onPresence", "listen SysanorAgoraRtm.onError")

  @Test
  fun connectSubscribeAndPresence() {
    listen()
    assertEquals("! ERR_INVALID_ARGS connect requires non-empty appId, userId, and token", call("SysanorAgoraRtm.connect({\"appId\":\"app\",\"userId\":\"u1\",\"token\":\"\"})"))
    val connected = play(connect)
    // A connecting status comes first, and the connected status comes just before connect's null
    // result.
    assertEquals("event SysanorAgoraRtm.onStatus {\"state\":\"connecting\",\"reason\":\"connect\"}", connected.first())
    assertEquals(listOf("event SysanorAgoraRtm.onStatus {\"state\":\"connected\",\"reason\":\"connect\"}", "= null"), connected.takeLast(2))
    assertEquals("= null", call("SysanorAgoraRtm.subscribe(\"room1\", {})"))
    // After subscribing, u1 alone is online, with a total occupancy of 1.
    assertEquals("= {\"userIds\":[\"u1\"],\"totalOccupancy\":1}", call("SysanorAgoraRtm.getOnlineUserIds(\"room1\")"))
    assertEquals("= true", call("SysanorAgoraRtm.ensurePresenceSubscription(\"room1\")"))
    // A channel that was never subscribed gives false rather than a rejection.
    assertEquals("= false", call("SysanorAgoraRtm.ensurePresenceSubscription(\"room2\")"))
  }

  @Test
  fun publishRenewUnsubscribeAndDisconnect() {
    play(connect, "SysanorAgoraRtm.subscribe(\"room1\", {})", "listen SysanorAgoraRtm.onMessage", "listen SysanorAgoraRtm.onStatus")
    val published = play("SysanorAgoraRtm.publish(\"room1\", \"hello\")")
    assertPrinted("event SysanorAgoraRtm.onMessage {\"channelName\":\"room1\",\"publisher\":\"u1\",\"message\":\"hello\",", published)
    assertEquals("= null", published.last())
    assertEquals("= null", call("SysanorAgoraRtm.renewToken(\"t2\")"))
    assertEquals("! ERR_INVALID_ARGS renewToken requires a non-empty token", call("SysanorAgoraRtm.renewToken(\"\")"))
    assertEquals("= null", call("SysanorAgoraRtm.unsubscribe(\"room1\")"))
    val disconnected = play("SysanorAgoraRtm.disconnect()")
    assertEquals(listOf("event SysanorAgoraRtm.onStatus {\"state\":\"disconnected\",\"reason\":\"disconnect\"}", "= null"), disconnected.takeLast(2))
    // After disconnect, any call that needs a connection rejects with ERR_RTM_NOT_CONNECTED.
    assertEquals("! ERR_RTM_NOT_CONNECTED publish requires an active RTM connection", call("SysanorAgoraRtm.publish(\"room1\", \"hello\")"))
  }

  @Test
  fun eventsFromOtherUsersAndTheService() {
    // A 30,000 ms lifetime, instead of a day, makes the service warn of expiry within the test.
    // The renew line's own result is dropped.
    RtmClient.tokenLifetimeMs = 30_000
    play(connect, "SysanorAgoraRtm.subscribe(\"room1\", {})")
    assertEquals(listOf("event SysanorAgoraRtm.onTokenWillExpire {}"), play("listen SysanorAgoraRtm.onTokenWillExpire", "SysanorAgoraRtm.renewToken(\"t2\")").dropLast(1))
    listen()
    // peer acts outside any played line. Its join, message and leave reach the module's listeners
    // during the next play, ahead of that call's result.
    peer.login("t", ignored)
    peer.subscribe("room1", SubscribeOptions(), ignored)
    peer.publish("room1", "hi from u2", null, ignored)
    peer.unsubscribe("room1", ignored)
    val events = play("SysanorAgoraRtm.getOnlineUserIds(\"room1\")")
    assertPrinted("event SysanorAgoraRtm.onPresence {\"channelName\":\"room1\",\"eventType\":\"REMOTE_JOIN\",\"snapshotUserIds\":[],\"joinedUserIds\":[\"u2\"],", events)
    assertPrinted("event SysanorAgoraRtm.onMessage {\"channelName\":\"room1\",\"publisher\":\"u2\",\"message\":\"hi from u2\"", events)
    assertPrinted("event SysanorAgoraRtm.onPresence {\"channelName\":\"room1\",\"eventType\":\"REMOTE_LEAVE\",\"snapshotUserIds\":[],\"joinedUserIds\":[],\"leftUserIds\":[\"u2\"],", events)
    assertEquals("= {\"userIds\":[\"u1\"],\"totalOccupancy\":1}", events.last())
  }

  @Test
  fun aLoginOfTheSameUserElsewhereIsReportedOnceAsRemoteLogin() {
    play(connect)
    listen()
    // A second client with user id u1 logs in, and the module reports this once as a failed status
    // and once as an error.
    RtmClient(RtmConfig.Builder("app", "u1").build()).login("t", ignored)
    val events = play("SysanorAgoraRtm.getOnlineUserIds(\"room1\")")
    assertEquals(
      listOf(
        "event SysanorAgoraRtm.onStatus {\"state\":\"failed\",\"reason\":\"remote-login\",\"code\":27}",
        "event SysanorAgoraRtm.onError {\"operation\":\"connection\",\"code\":27,\"reason\":\"remote-login\"}",
      ),
      events.filter { it.startsWith("event") },
    )
  }

  @Test
  fun aConnectSupersededByADisconnectIsRejected() {
    // A 60 s snapshot delay keeps connect from finishing, so the disconnect below finds it still
    // pending.
    RtmClient.presenceSnapshotDelayMs = 60_000
    var connected: String? = null
    play("listen SysanorAgoraRtm.onStatus")
    // Called on the host directly, because a played call would wait for the promise to settle.
    ModuleHost.current!!.call("SysanorAgoraRtm", "connect", JSONArray("[{\"appId\":\"app\",\"userId\":\"u1\",\"token\":\"t1\"}]"), promise { connected = it })
    // Plays a probe every 50 ms until ensurePresenceSubscription answers false for an unknown
    // channel; only then is the disconnect sent.
    while (play("SysanorAgoraRtm.ensurePresenceSubscription(\"x\")").last() != "= false") Thread.sleep(50)
    assertEquals("= null", call("SysanorAgoraRtm.disconnect()"))
    assertEquals("ERR_RTM_SUPERSEDED", connected)
  }

  @Test
  fun aPresenceUpgradeSupersededByADisconnectIsRejected() {
    // Subscribed without presence, so that there is a presence upgrade to make.
    play(connect, "SysanorAgoraRtm.subscribe(\"room1\", {\"withPresence\":false})")
    val module = ModuleHost.current!!.modules.getValue("SysanorAgoraRtm")
    var upgraded: String? = null
    // The service holds the upgrade's resubscribe until the disconnect has been taken.
    val held = CountDownLatch(1)
    (RtmClient::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(null) as ExecutorService).execute { held.await() }
    // Read by reflection, so the upgrade starts with the module's generation as it stands at this
    // point.
    val generation = SysanorAgoraRtmModule::class.java.getDeclaredField("generation").apply { isAccessible = true }.getLong(module)
    SysanorAgoraRtmModule::class.java.getDeclaredMethod("upgradePresenceAfterUnsubscribe", String::class.java, Long::class.java, OncePromise::class.java)
      .apply { isAccessible = true }.invoke(module, "room1", generation, OncePromise(promise { upgraded = it }))
    // Sent straight to the host; its result is not awaited.
    ModuleHost.current!!.call("SysanorAgoraRtm", "disconnect", JSONArray(), promise {})
    // Shows that the disconnect has taken effect before the held service work is released.
    assertEquals("! ERR_RTM_NOT_CONNECTED getOnlineUserIds requires an active RTM connection", call("SysanorAgoraRtm.getOnlineUserIds(\"room1\")"))
    held.countDown()
    // Polls every 50 ms for up to 5 s, about 100 checks, for the upgrade's promise to settle.
    val deadline = System.currentTimeMillis() + 5_000
    while (upgraded == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertEquals("ERR_RTM_SUPERSEDED", upgraded)
  }

  @Test
  fun withPresenceNotReadyASubscriptionFallsBackToMessagesOnly() {
    RtmClient.presenceAvailable = false
    play(connect, "listen SysanorAgoraRtm.onMessage")
    assertEquals("= null", call("SysanorAgoraRtm.subscribe(\"room1\", {})"))
    // Without presence, nobody is listed and the occupancy is 0.
    assertEquals("= {\"userIds\":[],\"totalOccupancy\":0}", call("SysanorAgoraRtm.getOnlineUserIds(\"room1\")"))
    assertEquals("= false", call("SysanorAgoraRtm.ensurePresenceSubscription(\"room1\")"))
    // Messages still arrive on a subscription without presence.
    assertPrinted("event SysanorAgoraRtm.onMessage {\"channelName\":\"room1\",\"publisher\":\"u1\",\"message\":\"still here\"", play("SysanorAgoraRtm.publish(\"room1\", \"still here\")"))
  }

  @Test
  fun theProbeTimesOutAndIsRetriedTwiceBeforeConnectResolves() {
    // A 60 s snapshot delay makes every presence probe time out.
    RtmClient.presenceSnapshotDelayMs = 60_000
    play("start")
    val module = ModuleHost.current!!.modules.getValue("SysanorAgoraRtm")
    SysanorAgoraRtmModule::class.java.getDeclaredField("presenceReadyTimeoutMs").apply { isAccessible = true }.setLong(module, 200)
    val started = System.currentTimeMillis()
    // The schedule given below sums to 3 × 200 + 1,000 + 2,000 = 3,600 ms before connect resolves,
    // which falls inside the 3,500 to 9,000 ms window.
    assertEquals("= null", call(connect))
    // Three 200 ms probes, with 1 s and 2 s between them.
    assertTrue(System.currentTimeMillis() - started in 3_500..9_000)
  }

  @Test
  fun sanitizeReasonHidesTokenLikeAndOverlongReasons() {
    // A private method, invoked on a module built without a host.
    val sanitize = SysanorAgoraRtmModule::class.java.getDeclaredMethod("sanitizeReason", String::class.java).apply { isAccessible = true }
    val module = SysanorAgoraRtmModule()
    fun sanitized(reason: String) = sanitize.invoke(module, reason)
    assertEquals("token-related-error", sanitized("eyJhbGciOi.payload"))
    assertEquals("token-related-error", sanitized("keyjoin"))
    assertEquals("token-related-error", sanitized("the token was rejected by the service at login"))
    assertEquals("token-related-error", sanitized("x".repeat(257)))
    // Kept as given, spaces included: the word token alone does not hide a short reason.
    assertEquals(" short token ", sanitized(" short token "))
  }
}
