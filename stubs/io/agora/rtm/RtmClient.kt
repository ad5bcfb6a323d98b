// Stand-in for Agora's RTM SDK (io.agora.rtm), the members the app calls: a small in-process RTM
// service in place of the native client and Agora's servers. Logins, subscriptions, presence and
// messages are kept here and every client of the process is served from them; callbacks and
// events come on the service's own thread, as the real SDK's come on its worker thread.
package io.agora.rtm

import io.agora.rtm.RtmConstants.RtmChannelType
import io.agora.rtm.RtmConstants.RtmErrorCode
import io.agora.rtm.RtmConstants.RtmLinkState
import io.agora.rtm.RtmConstants.RtmLinkStateChangeReason
import io.agora.rtm.RtmConstants.RtmPresenceEventType
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** One client of the in-process service; create/release manage the app's own, as the SDK's singleton. */
class RtmClient(private val config: RtmConfig) {
  private var token: String? = null
  private var state = RtmLinkState.IDLE
  private val subscriptions = mutableMapOf<String, SubscribeOptions>()
  val presence: RtmPresence = RtmPresence(this)

  fun login(token: String?, callback: ResultCallback<Void>?) = service {
    if (token.isNullOrEmpty()) {
      link(RtmLinkState.FAILED, RtmLinkStateChangeReason.INVALID_TOKEN, "login-failed")
      return@service callback.fail(RtmErrorCode.INVALID_TOKEN, "invalid token", "login")
    }
    link(RtmLinkState.CONNECTING, RtmLinkStateChangeReason.LOGIN, "login")
    clients.filter { it !== this && it.state == RtmLinkState.CONNECTED && it.config.userId == config.userId }
      .forEach { it.end(RtmLinkState.FAILED, RtmLinkStateChangeReason.SAME_UID_LOGIN, "same uid login") }
    this.token = token
    link(RtmLinkState.CONNECTED, RtmLinkStateChangeReason.LOGIN_SUCCESS, "login-success")
    scheduleExpiry(token)
    callback?.onSuccess(null)
  }

  fun logout(callback: ResultCallback<Void>?) = service {
    end(RtmLinkState.DISCONNECTED, RtmLinkStateChangeReason.LOGOUT, "logout")
    callback?.onSuccess(null)
  }

  fun renewToken(token: String?, callback: ResultCallback<Void>?) = service {
    if (!loggedIn(callback, "renewToken")) return@service
    if (token.isNullOrEmpty()) return@service callback.fail(RtmErrorCode.INVALID_TOKEN, "invalid token", "renewToken")
    this.token = token
    scheduleExpiry(token)
    callback?.onSuccess(null)
  }

  fun subscribe(channelName: String, options: SubscribeOptions, callback: ResultCallback<Void>?) = service {
    if (!loggedIn(callback, "subscribe")) return@service
    if (options.withPresence && !presenceAvailable) {
      return@service callback.fail(RtmErrorCode.PRESENCE_NOT_READY, "presence not ready", "subscribe")
    }
    leave(channelName)
    subscriptions[channelName] = options
    callback?.onSuccess(null)
    if (!options.withPresence) return@service
    val snapshot = presenceEvent(channelName, RtmPresenceEventType.SNAPSHOT, null, present(channelName).map { UserState(it.config.userId) })
    executor.schedule({ if (subscriptions[channelName] === options) listener?.onPresenceEvent(snapshot) }, presenceSnapshotDelayMs, TimeUnit.MILLISECONDS)
    if (!options.beQuiet) others(channelName).forEach {
      it.listener?.onPresenceEvent(presenceEvent(channelName, RtmPresenceEventType.REMOTE_JOIN, config.userId, emptyList()))
    }
  }

  fun unsubscribe(channelName: String, callback: ResultCallback<Void>?) = service {
    if (!loggedIn(callback, "unsubscribe")) return@service
    if (!subscriptions.containsKey(channelName)) {
      return@service callback.fail(RtmErrorCode.CHANNEL_NOT_SUBSCRIBED, "channel not subscribed", "unsubscribe")
    }
    leave(channelName)
    callback?.onSuccess(null)
  }

  /**
   * Only String messages are taken and options is ignored: every receiver gets channel type
   * MESSAGE and no custom type, while Agora's SDK also publishes byte arrays and passes customType
   * on to the receivers.
   */
  fun publish(channelName: String, message: String, options: PublishOptions?, callback: ResultCallback<Void>?) = service {
    if (!loggedIn(callback, "publish")) return@service
    clients.filter { it.state == RtmLinkState.CONNECTED && it.subscriptions[channelName]?.withMessage == true }.forEach {
      it.listener?.onMessageEvent(MessageEvent(channelName, RtmChannelType.MESSAGE, config.userId, RtmMessage(message)))
    }
    callback?.onSuccess(null)
  }

  internal fun onlineUsers(channelName: String, callback: ResultCallback<GetOnlineUsersResult>?) = service {
    if (!loggedIn(callback, "getOnlineUsers")) return@service
    val users = present(channelName).map { UserState(it.config.userId) }
    callback?.onSuccess(GetOnlineUsersResult(users.size, users))
  }

  private val listener get() = config.eventListener

  private fun loggedIn(callback: ResultCallback<*>?, operation: String): Boolean {
    if (state == RtmLinkState.CONNECTED) return true
    callback.fail(RtmErrorCode.NOT_LOGIN, "not logged in", operation)
    return false
  }

  private fun ResultCallback<*>?.fail(code: RtmErrorCode, reason: String, operation: String) {
    this?.onFailure(ErrorInfo(code, reason, operation))
  }

  private fun present(channelName: String) = clients.filter {
    it.state == RtmLinkState.CONNECTED && it.subscriptions[channelName]?.let { o -> o.withPresence && !o.beQuiet } == true
  }

  private fun others(channelName: String) = present(channelName).filter { it !== this }

  private fun leave(channelName: String) {
    val options = subscriptions.remove(channelName) ?: return
    if (options.withPresence && !options.beQuiet) others(channelName).forEach {
      it.listener?.onPresenceEvent(presenceEvent(channelName, RtmPresenceEventType.REMOTE_LEAVE, config.userId, emptyList()))
    }
  }

  private fun end(state: RtmLinkState, reason: RtmLinkStateChangeReason, text: String) {
    if (this.state == RtmLinkState.IDLE || this.state == RtmLinkState.DISCONNECTED) return
    subscriptions.keys.toList().forEach { leave(it) }
    token = null
    link(state, reason, text)
  }

  private fun link(next: RtmLinkState, reason: RtmLinkStateChangeReason, text: String) {
    state = next
    listener?.onLinkStateEvent(LinkStateEvent(next, reason, text))
  }

  private fun scheduleExpiry(token: String) {
    val delay = maxOf(0L, tokenLifetimeMs - 30_000L)
    executor.schedule({
      if (this.token === token) listener?.onTokenPrivilegeWillExpire(null)
    }, delay, TimeUnit.MILLISECONDS)
  }

  private fun presenceEvent(channel: String, type: RtmPresenceEventType, publisher: String?, snapshot: List<UserState>) =
    PresenceEvent(channel, RtmChannelType.MESSAGE, type, publisher, IntervalInfo(), SnapshotInfo(snapshot), System.currentTimeMillis())

  init {
    service { clients += this }
  }

  companion object {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "io.agora.rtm.service").apply { isDaemon = true } }
    private val clients = mutableListOf<RtmClient>()
    private var instance: RtmClient? = null

    /** Whether the service's presence part answers; when not, presence subscriptions fail with PRESENCE_NOT_READY. */
    @Volatile var presenceAvailable = true

    /** How long after a presence subscription its snapshot comes, as presence lags on a busy server. */
    @Volatile var presenceSnapshotDelayMs = 0L

    /** How long a token lasts; onTokenPrivilegeWillExpire comes 30 s before its end. */
    @Volatile var tokenLifetimeMs = 24 * 3_600_000L

    @JvmStatic
    fun create(config: RtmConfig): RtmClient = RtmClient(config).also { instance = it }

    @JvmStatic
    fun release(): Int {
      val client = instance ?: return 0
      instance = null
      service {
        client.end(RtmLinkState.DISCONNECTED, RtmLinkStateChangeReason.LOGOUT, "release")
        clients.remove(client)
      }
      return 0
    }

    private fun service(block: () -> Unit) {
      executor.execute(block)
    }
  }
}

class RtmPresence internal constructor(private val client: RtmClient) {
  /**
   * channelType and options are ignored, so the result always lists the user id of every present
   * user, whatever includeUserId and includeState ask for.
   */
  fun getOnlineUsers(channelName: String, channelType: RtmChannelType, options: GetOnlineUsersOptions, callback: ResultCallback<GetOnlineUsersResult>?) =
    client.onlineUsers(channelName, callback)
}

class RtmConfig private constructor(val userId: String, val eventListener: RtmEventListener?) {
  class Builder(private val appId: String, private val userId: String) {
    private var listener: RtmEventListener? = null

    fun eventListener(listener: RtmEventListener) = apply { this.listener = listener }

    /**
     * appId is only checked to be non-empty and is not kept, so clients built with different app
     * ids share the one in-process service and see each other's channels.
     */
    fun build(): RtmConfig {
      require(appId.isNotEmpty() && userId.isNotEmpty()) { "appId and userId are required" }
      return RtmConfig(userId, listener)
    }
  }
}

interface RtmEventListener {
  fun onMessageEvent(event: MessageEvent?) {}
  fun onPresenceEvent(event: PresenceEvent?) {}
  fun onLinkStateEvent(event: LinkStateEvent?) {}
  fun onTokenPrivilegeWillExpire(channelName: String?) {}
}

interface ResultCallback<T> {
  fun onSuccess(responseInfo: T?)
  fun onFailure(errorInfo: ErrorInfo)
}

class ErrorInfo(val errorCode: RtmErrorCode?, val errorReason: String?, val operation: String?)

class RtmMessage(val data: Any?)

class MessageEvent(val channelName: String?, val channelType: RtmChannelType, val publisherId: String?, val message: RtmMessage?)

class UserState(val userId: String?)

class IntervalInfo(
  val joinUserList: List<String> = emptyList(),
  val leaveUserList: List<String> = emptyList(),
  val timeoutUserList: List<String> = emptyList(),
)

class SnapshotInfo(val userStateList: List<UserState>)

class PresenceEvent(
  val channelName: String?,
  val channelType: RtmChannelType?,
  val eventType: RtmPresenceEventType?,
  val publisherId: String?,
  val interval: IntervalInfo?,
  val snapshot: SnapshotInfo?,
  val timestamp: Long,
)

class LinkStateEvent(val currentState: RtmLinkState?, val reasonCode: RtmLinkStateChangeReason?, val reason: String?)

class SubscribeOptions {
  var withMessage = true
  var withPresence = true
  var beQuiet = false
}

class PublishOptions {
  var channelType = RtmChannelType.MESSAGE
  var customType = ""
  var storeInHistory = false
}

class GetOnlineUsersOptions(val includeUserId: Boolean, val includeState: Boolean)

class GetOnlineUsersResult(val totalOccupancy: Int, val userStateList: List<UserState>)

class RtmConstants {
  enum class RtmChannelType { MESSAGE, STREAM, USER }

  enum class RtmPresenceEventType { SNAPSHOT, INTERVAL, REMOTE_JOIN, REMOTE_LEAVE, REMOTE_TIMEOUT, REMOTE_STATE_CHANGED, ERROR_OUT_OF_SERVICE }

  enum class RtmLinkState { IDLE, CONNECTING, CONNECTED, DISCONNECTED, SUSPENDED, FAILED }

  enum class RtmLinkStateChangeReason(private val value: Int) {
    LOGIN(1), LOGIN_SUCCESS(2), INVALID_TOKEN(6), LOGOUT(20), SAME_UID_LOGIN(27);

    companion object {
      @JvmStatic fun getValue(reason: RtmLinkStateChangeReason) = reason.value
    }
  }

  enum class RtmErrorCode(private val value: Int) {
    NOT_LOGIN(-10002), INVALID_TOKEN(-10005), CHANNEL_NOT_SUBSCRIBED(-11010), PRESENCE_NOT_READY(-13001);

    companion object {
      @JvmStatic fun getValue(code: RtmErrorCode) = code.value
    }
  }
}
