/*
 * Exposes the Agora RTM messaging client to JavaScript through an Expo module: connect, subscribe,
 * presence queries, publish, token renewal, unsubscribe and disconnect each settle a promise and
 * push status, message, presence and error events. Every piece of client state is read and written
 * on one state thread, and every SDK callback and scheduled timeout hops back onto that thread
 * before it touches the state. A generation counter, raised by each connect and disconnect, lets
 * late callbacks see that they belong to an older session and reject as superseded. Presence
 * readiness is tested by subscribing to a throwaway probe channel and waiting, with retries and
 * timeouts, for its snapshot event.
 */
package expo.modules.xpeakagorartm

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import io.agora.rtm.ErrorInfo
import io.agora.rtm.GetOnlineUsersOptions
import io.agora.rtm.GetOnlineUsersResult
import io.agora.rtm.LinkStateEvent
import io.agora.rtm.MessageEvent
import io.agora.rtm.PresenceEvent
import io.agora.rtm.PublishOptions
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConfig
import io.agora.rtm.RtmConstants
import io.agora.rtm.RtmEventListener
import io.agora.rtm.RtmPresence
import io.agora.rtm.SubscribeOptions
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class SysanorAgoraRtmModule : Module() {
  // All client state is touched only on this single thread.
  private val stateExecutor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "expo.modules.xpeakagorartm.state").apply { isDaemon = true }
  }
  /**
   * Only fires timeouts and retry delays; each scheduled task posts its real work back onto
   * stateExecutor instead of touching state here.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "expo.modules.xpeakagorartm.scheduler").apply { isDaemon = true }
  }

  /**
   * Null whenever no session is live; most handlers treat null as "not connected" and drop events
   * or reject calls.
   */
  private var rtmClient: RtmClient? = null
  /**
   * Channel name mapped to whether it was last subscribed with presence; its keys are the channels
   * unsubscribed on disconnect or teardown.
   */
  private val subscribedChannels = mutableMapOf<String, Boolean>()
  /**
   * Channels whose current subscription has presence; kept in step with the true values of
   * subscribedChannels by subscribeInternal.
   */
  private val presenceReadyChannels = mutableSetOf<String>()
  // Bumped on every connect/disconnect so that stale callbacks can be ignored.
  private var generation: Long = 0

  /**
   * At most one probe runs at a time: starting a new probe, connecting or disconnecting settles
   * any pending one with false first.
   */
  private var presenceProbeChannel: String? = null
  /**
   * Set together with presenceProbeChannel and cleared before it is invoked, so the continuation
   * may start a fresh probe.
   */
  private var presenceProbeContinuation: ((Boolean) -> Unit)? = null

  /**
   * Each probe waits this long for a snapshot; with three attempts and 1 s then 2 s retry gaps,
   * readiness can take up to 18 s.
   */
  private val presenceReadyTimeoutMs: Long = 5000
  private val presenceReadyAttempts = 3
  /**
   * The two disconnect waits add up, so a disconnect promise resolves at most about 5 s after its
   * task starts on the state thread.
   */
  private val unsubscribeAllTimeoutMs: Long = 2500
  private val logoutTimeoutMs: Long = 2500

  /**
   * Volatile because OnDestroy reads and clears it from the module's own thread, not from the
   * state thread.
   */
  @Volatile
  private var pendingDisconnect: OncePromise? = null

  /**
   * Receives SDK callbacks on the SDK's threads; null events are dropped and the rest are handed
   * to handlers that re-post onto the state thread.
   */
  private val eventListener = object : RtmEventListener {
    override fun onMessageEvent(event: MessageEvent?) {
      event ?: return
      handleMessageEvent(event)
    }

    override fun onPresenceEvent(event: PresenceEvent?) {
      event ?: return
      handlePresenceEvent(event)
    }

    override fun onLinkStateEvent(event: LinkStateEvent?) {
      event ?: return
      handleLinkStateEvent(event)
    }

    // The channel name is ignored; JavaScript only learns that a renewal is due.
    override fun onTokenPrivilegeWillExpire(channelName: String?) {
      handleTokenWillExpire()
    }
  }

  /**
   * Used for fire-and-forget unsubscribes, where neither outcome changes any state.
   */
  private val noopCallback = object : ResultCallback<Void> {
    override fun onSuccess(responseInfo: Void?) {}
    override fun onFailure(errorInfo: ErrorInfo) {}
  }

  override fun definition() = ModuleDefinition {
    Name("SysanorAgoraRtm")

    // The event names that sendEvent is called with below.
    Events("onMessage", "onPresence", "onStatus", "onTokenWillExpire", "onError")

    OnDestroy {
      // Settles any in-flight disconnect right away, since its completion may never run once the
      // executors stop being used.
      pendingDisconnect?.resolve()
      pendingDisconnect = null
      try {
        // Waits at most 500 ms for teardown on the state thread; a timeout or any other exception
        // is swallowed so destruction continues.
        stateExecutor.submit { destroyClientLocked() }.get(500, TimeUnit.MILLISECONDS)
      } catch (_: Exception) {
      }
    }

    AsyncFunction("connect") { input: Map<String, Any?>, promise: Promise ->
      connect(input, OncePromise(promise))
    }

    AsyncFunction("subscribe") { channelName: String, options: Map<String, Any?>, promise: Promise ->
      subscribe(channelName, options, OncePromise(promise))
    }

    AsyncFunction("ensurePresenceSubscription") { channelName: String, promise: Promise ->
      ensurePresenceSubscription(channelName, OncePromise(promise))
    }

    AsyncFunction("getOnlineUserIds") { channelName: String, promise: Promise ->
      getOnlineUserIds(channelName, OncePromise(promise))
    }

    AsyncFunction("publish") { channelName: String, message: String, promise: Promise ->
      publish(channelName, message, OncePromise(promise))
    }

    AsyncFunction("renewToken") { token: String, promise: Promise ->
      renewToken(token, OncePromise(promise))
    }

    AsyncFunction("unsubscribe") { channelName: String, promise: Promise ->
      unsubscribe(channelName, OncePromise(promise))
    }

    AsyncFunction("disconnect") { promise: Promise ->
      disconnect(OncePromise(promise))
    }
  }

  /**
   * Validates input, tears down any previous session, creates a new client, logs in and, unless
   * presence is disabled, waits for presence readiness before resolving.
   */
  private fun connect(input: Map<String, Any?>, promise: OncePromise) {
    stateExecutor.execute {
      val appId = input["appId"] as? String
      val userId = input["userId"] as? String
      val token = input["token"] as? String
      // Presence checking is on unless the caller passes false explicitly; a missing or
      // non-boolean value counts as true.
      val enablePresence = (input["enablePresence"] as? Boolean) ?: true

      // All three strings must be present and non-empty; for example an empty token rejects here
      // without touching the current session.
      if (appId.isNullOrEmpty() || userId.isNullOrEmpty() || token.isNullOrEmpty()) {
        promise.reject("ERR_INVALID_ARGS", "connect requires non-empty appId, userId, and token")
        return@execute
      }

      // Raised before the old client is destroyed, so callbacks still pending from the old session
      // see a newer generation and reject as superseded.
      generation += 1
      val operationGeneration = generation
      destroyClientLocked()
      emitStatus("connecting", "connect")

      // If creation throws, rtmClient is already null from the teardown above, so the module is
      // left disconnected.
      val client: RtmClient = try {
        val config = RtmConfig.Builder(appId, userId)
          .eventListener(eventListener)
          .build()
        RtmClient.create(config)
      } catch (e: Exception) {
        emitStatus("failed", "init-failed")
        emitError("connect", -1, "RTM client init failed")
        promise.reject("ERR_RTM_INIT", "RTM client init failed")
        return@execute
      }

      rtmClient = client
      // The login callback arrives on an SDK thread; both branches re-post onto the state thread
      // before reading generation or state.
      client.login(token, object : ResultCallback<Void> {
        override fun onSuccess(result: Void?) {
          stateExecutor.execute {
            if (!isCurrentGeneration(operationGeneration, promise)) return@execute
            emitStatus("connected", "connect")
            // With presence disabled the promise resolves as soon as login succeeds.
            if (!enablePresence) {
              promise.resolve()
              return@execute
            }
            // The Boolean passed to the completion is ignored: connect resolves after the
            // readiness check ends, even when presence never became ready.
            ensurePresenceReady(operationGeneration) {
              stateExecutor.execute {
                if (!isCurrentGeneration(operationGeneration, promise)) return@execute
                promise.resolve()
              }
            }
          }
        }

        override fun onFailure(errorInfo: ErrorInfo) {
          stateExecutor.execute {
            // A login failure from an older session is dropped so that it cannot destroy the newer
            // client.
            if (operationGeneration != generation) return@execute
            destroyClientLocked()
            val code = errorCodeValue(errorInfo)
            val reason = sanitizeReason(errorInfo.errorReason ?: "connect-failed")
            emitStatus("failed", reason, code)
            emitError("connect", code, reason)
            promise.reject("ERR_RTM_CONNECT", reason)
          }
        }
      })
    }
  }

  /**
   * Subscribes with presence by default; subscribeInternal drops to a message-only subscription if
   * the server answers with the presence-not-ready code.
   */
  private fun subscribe(channelName: String, options: Map<String, Any?>, promise: OncePromise) {
    stateExecutor.execute {
      val operationGeneration = generation
      val client = rtmClient ?: run {
        promise.reject("ERR_RTM_NOT_CONNECTED", "subscribe requires an active RTM connection")
        return@execute
      }
      if (channelName.isEmpty()) {
        promise.reject("ERR_INVALID_ARGS", "subscribe requires a non-empty channelName")
        return@execute
      }
      // As with connect, only an explicit false turns presence off.
      val withPresence = (options["withPresence"] as? Boolean) ?: true
      subscribeInternal(
        client = client,
        channelName = channelName,
        withPresence = withPresence,
        operationGeneration = operationGeneration,
        promise = promise
      )
    }
  }

  /**
   * Resolves true when the channel ends up subscribed with presence and false otherwise; it
   * rejects only on bad input, no client, or supersession.
   */
  private fun ensurePresenceSubscription(channelName: String, promise: OncePromise) {
    stateExecutor.execute {
      val operationGeneration = generation
      rtmClient ?: run {
        promise.reject("ERR_RTM_NOT_CONNECTED", "ensurePresenceSubscription requires an active RTM connection")
        return@execute
      }
      if (channelName.isEmpty()) {
        promise.reject("ERR_INVALID_ARGS", "ensurePresenceSubscription requires a non-empty channelName")
        return@execute
      }
      // A channel this module never subscribed gets false, not an error, and no subscription is
      // created for it.
      if (!subscribedChannels.containsKey(channelName)) {
        promise.resolve(false)
        return@execute
      }
      // Already subscribed with presence, so there is nothing to upgrade.
      if (presenceReadyChannels.contains(channelName)) {
        promise.resolve(true)
        return@execute
      }

      // A single probe, with no retries, decides whether the channel is worth resubscribing; if
      // not ready, the existing message-only subscription stays.
      waitPresenceReady(operationGeneration, presenceReadyTimeoutMs) { ready ->
        stateExecutor.execute {
          if (!isCurrentGeneration(operationGeneration, promise)) return@execute
          val client = rtmClient ?: run {
            promise.resolve(false)
            return@execute
          }
          if (!ready) {
            promise.resolve(false)
            return@execute
          }

          // Resubscribe the channel with presence enabled.
          client.unsubscribe(channelName, object : ResultCallback<Void> {
            override fun onSuccess(responseInfo: Void?) {
              stateExecutor.execute {
                if (!isCurrentGeneration(operationGeneration, promise)) return@execute
                upgradePresenceAfterUnsubscribe(channelName, operationGeneration, promise)
              }
            }

            override fun onFailure(errorInfo: ErrorInfo) {
              stateExecutor.execute {
                if (!isCurrentGeneration(operationGeneration, promise)) return@execute
                promise.resolve(false)
              }
            }
          })
        }
      }
    }
  }

  private fun upgradePresenceAfterUnsubscribe(
    channelName: String,
    operationGeneration: Long,
    promise: OncePromise
  ) {
    stateExecutor.execute {
      if (!isCurrentGeneration(operationGeneration, promise)) return@execute
      val client = rtmClient ?: run {
        promise.resolve(false)
        return@execute
      }
      // Local state is dropped first because the server-side subscription is already gone;
      // subscribeInternal records it again on success.
      subscribedChannels.remove(channelName)
      presenceReadyChannels.remove(channelName)
      // subscribeInternal settles promise directly only when superseded. Otherwise the callbacks
      // below resolve it.
      subscribeInternal(
        client = client,
        channelName = channelName,
        withPresence = true,
        operationGeneration = operationGeneration,
        promise = promise,
        onSuccess = { promise.resolve(true) },
        // Fall back to a message-only subscription when presence is not ready.
        onPresenceNotReady = {
          subscribeInternal(
            client = client,
            channelName = channelName,
            withPresence = false,
            operationGeneration = operationGeneration,
            promise = promise,
            onSuccess = { promise.resolve(false) },
            onFailure = { _, _ -> promise.resolve(false) }
          )
        },
        onFailure = { _, _ -> promise.resolve(false) }
      )
    }
  }

  /**
   * Shared subscribe path: callers pass a promise and optional hooks, and hooks, when given,
   * replace the default resolve, fallback and reject behaviour.
   */
  private fun subscribeInternal(
    client: RtmClient,
    channelName: String,
    withPresence: Boolean,
    operationGeneration: Long,
    onSuccess: (() -> Unit)? = null,
    onPresenceNotReady: (() -> Unit)? = null,
    onFailure: ((Int, String) -> Unit)? = null,
    promise: OncePromise?
  ) {
    // beQuiet false, unlike the probe subscription, which is quiet.
    val subscribeOptions = SubscribeOptions().apply {
      withMessage = true
      this.withPresence = withPresence
      this.beQuiet = false
    }
    client.subscribe(channelName, subscribeOptions, object : ResultCallback<Void> {
      override fun onSuccess(responseInfo: Void?) {
        stateExecutor.execute {
          // A stale outcome is never recorded; only the promise is rejected, if there is one.
          if (operationGeneration != generation) {
            promise?.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
            return@execute
          }
          // Example: a message-only subscribe of "room" stores room to false and removes "room"
          // from presenceReadyChannels.
          subscribedChannels[channelName] = withPresence
          if (withPresence) presenceReadyChannels.add(channelName) else presenceReadyChannels.remove(channelName)
          emitStatus("subscribed", "subscribe-success", 0)
          if (onSuccess != null) {
            onSuccess()
          } else {
            promise?.resolve()
          }
        }
      }

      override fun onFailure(errorInfo: ErrorInfo) {
        stateExecutor.execute {
          if (operationGeneration != generation) {
            promise?.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
            return@execute
          }
          val code = errorCodeValue(errorInfo)
          val reason = sanitizeReason(errorInfo.errorReason ?: "subscribe-failed")
          val operation = errorInfo.operation?.takeIf { it.isNotEmpty() } ?: "subscribe"
          // Only a presence subscription falls back; a message-only subscription failing with the
          // same code goes on to emitError and rejection below.
          if (withPresence && isPresenceNotReadyCode(code)) {
            if (onPresenceNotReady != null) {
              onPresenceNotReady()
              return@execute
            }
            // With no hook, the same promise is passed to a message-only retry; if that retry
            // fails, it rejects with ERR_RTM_SUBSCRIBE.
            if (promise != null) {
              subscribeInternal(
                client = client,
                channelName = channelName,
                withPresence = false,
                operationGeneration = operationGeneration,
                promise = promise
              )
              return@execute
            }
          }

          // Emitted before the hook runs, so upgradePresenceAfterUnsubscribe still surfaces the
          // error event even though it resolves false.
          emitError(operation, code, reason)
          if (onFailure != null) {
            onFailure(code, reason)
          } else {
            promise?.reject("ERR_RTM_SUBSCRIBE", reason)
          }
        }
      }
    })
  }

  /**
   * Resolves a map with the online user IDs and the reported total occupancy for a message
   * channel.
   */
  private fun getOnlineUserIds(channelName: String, promise: OncePromise) {
    stateExecutor.execute {
      val operationGeneration = generation
      val client = rtmClient ?: run {
        promise.reject("ERR_RTM_NOT_CONNECTED", "getOnlineUserIds requires an active RTM connection")
        return@execute
      }
      if (channelName.isEmpty()) {
        promise.reject("ERR_INVALID_ARGS", "getOnlineUserIds requires a non-empty channelName")
        return@execute
      }

      // A throwing getter and a null presence object both reject with ERR_RTM_PRESENCE.
      val presence: RtmPresence = try {
        client.presence
      } catch (_: Exception) {
        null
      } ?: run {
        promise.reject("ERR_RTM_PRESENCE", "Presence is not available")
        return@execute
      }

      val option = GetOnlineUsersOptions(true, false)
      presence.getOnlineUsers(
        channelName,
        RtmConstants.RtmChannelType.MESSAGE,
        option,
        object : ResultCallback<GetOnlineUsersResult> {
          override fun onSuccess(responseInfo: GetOnlineUsersResult?) {
            stateExecutor.execute {
              if (operationGeneration != generation) {
                promise.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
                return@execute
              }
              // A missing result counts as zero occupancy.
              val totalOccupancy = responseInfo?.totalOccupancy ?: 0
              // When occupancy is zero or below, any returned state list is ignored and the list
              // is empty.
              if (totalOccupancy <= 0) {
                promise.resolve(mapOf(
                  "userIds" to emptyList<String>(),
                  "totalOccupancy" to totalOccupancy
                ))
                return@execute
              }
              // Null and empty IDs are dropped, so userIds can be shorter than totalOccupancy:
              // occupancy 3 with states "a", null, "" yields ["a"] and 3.
              val stateList = responseInfo?.userStateList.orEmpty()
              promise.resolve(mapOf(
                "userIds" to stateList.mapNotNull { it.userId }.filter { it.isNotEmpty() },
                "totalOccupancy" to totalOccupancy
              ))
            }
          }

          override fun onFailure(errorInfo: ErrorInfo) {
            stateExecutor.execute {
              if (operationGeneration != generation) {
                promise.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
                return@execute
              }
              promise.reject("ERR_RTM_ONLINE_USERS", sanitizeReason(errorInfo.errorReason ?: "getOnlineUsers-failed"))
            }
          }
        }
      )
    }
  }

  /**
   * Renews the live client's token; the promise settles from the SDK callback, and a result from
   * an older generation rejects as superseded.
   */
  private fun renewToken(token: String, promise: OncePromise) {
    stateExecutor.execute {
      val operationGeneration = generation
      val client = rtmClient ?: run {
        promise.reject("ERR_RTM_NOT_CONNECTED", "renewToken requires an active RTM connection")
        return@execute
      }
      if (token.isEmpty()) {
        promise.reject("ERR_INVALID_ARGS", "renewToken requires a non-empty token")
        return@execute
      }
      client.renewToken(token, object : ResultCallback<Void> {
        override fun onSuccess(responseInfo: Void?) {
          stateExecutor.execute {
            if (operationGeneration != generation) {
              promise.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
              return@execute
            }
            promise.resolve()
          }
        }

        override fun onFailure(errorInfo: ErrorInfo) {
          stateExecutor.execute {
            if (operationGeneration != generation) {
              promise.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
              return@execute
            }
            promise.reject("ERR_RTM_RENEW", sanitizeReason(errorInfo.errorReason ?: "renewToken-failed"))
          }
        }
      })
    }
  }

  /**
   * Publishes a string on a message channel and settles from the SDK callback, with the same
   * generation check as the other calls.
   */
  private fun publish(channelName: String, message: String, promise: OncePromise) {
    stateExecutor.execute {
      val operationGeneration = generation
      val client = rtmClient ?: run {
        promise.reject("ERR_RTM_NOT_CONNECTED", "publish requires an active RTM connection")
        return@execute
      }
      if (channelName.isEmpty()) {
        promise.reject("ERR_INVALID_ARGS", "publish requires a non-empty channelName")
        return@execute
      }

      // Empty custom type, and the message is not kept in history.
      val options = PublishOptions().apply {
        channelType = RtmConstants.RtmChannelType.MESSAGE
        customType = ""
        storeInHistory = false
      }

      client.publish(
        channelName,
        message,
        options,
        object : ResultCallback<Void> {
          override fun onSuccess(responseInfo: Void?) {
            stateExecutor.execute {
              if (operationGeneration != generation) {
                promise.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
                return@execute
              }
              promise.resolve()
            }
          }

          override fun onFailure(errorInfo: ErrorInfo) {
            stateExecutor.execute {
              if (operationGeneration != generation) {
                promise.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
                return@execute
              }
              promise.reject(
                "ERR_RTM_PUBLISH",
                sanitizeReason(errorInfo.errorReason ?: "publish-failed")
              )
            }
          }
        }
      )
    }
  }

  private fun unsubscribe(channelName: String, promise: OncePromise) {
    stateExecutor.execute {
      val operationGeneration = generation
      // With no client, local records are dropped and the call resolves before the channel name is
      // checked, so even an empty name resolves here.
      val client = rtmClient ?: run {
        subscribedChannels.remove(channelName)
        presenceReadyChannels.remove(channelName)
        promise.resolve()
        return@execute
      }
      if (channelName.isEmpty()) {
        promise.reject("ERR_INVALID_ARGS", "unsubscribe requires a non-empty channelName")
        return@execute
      }

      // Local records are removed on success and on failure alike, so a failed unsubscribe still
      // forgets the channel.
      client.unsubscribe(channelName, object : ResultCallback<Void> {
        override fun onSuccess(result: Void?) {
          stateExecutor.execute {
            if (operationGeneration != generation) {
              promise.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
              return@execute
            }
            subscribedChannels.remove(channelName)
            presenceReadyChannels.remove(channelName)
            promise.resolve()
          }
        }

        override fun onFailure(errorInfo: ErrorInfo) {
          stateExecutor.execute {
            if (operationGeneration != generation) {
              promise.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
              return@execute
            }
            subscribedChannels.remove(channelName)
            presenceReadyChannels.remove(channelName)
            val code = errorCodeValue(errorInfo)
            val reason = sanitizeReason(errorInfo.errorReason ?: "unsubscribe-failed")
            emitError("unsubscribe", code, reason)
            promise.reject("ERR_RTM_UNSUBSCRIBE", reason)
          }
        }
      })
    }
  }

  /**
   * Tears the session down in stages: local state is cleared at once, then channels are
   * unsubscribed (capped at 2.5 s), then logout is awaited (capped at 2.5 s) before the promise
   * resolves.
   */
  private fun disconnect(promise: OncePromise) {
    stateExecutor.execute {
      // Raised first, so pending operations and probes of this session turn stale before the
      // client is detached.
      generation += 1
      val operationGeneration = generation
      clearPresenceProbeLocked(resolveWithValue = false)

      // An earlier disconnect still waiting is resolved now; only the newest one is tracked.
      pendingDisconnect?.resolve()

      pendingDisconnect = promise

      // State is snapshotted and cleared at once, so calls queued after this task see no client
      // even while unsubscribe and logout are still running.
      val client = rtmClient
      val channels = subscribedChannels.keys.toList()
      rtmClient = null
      subscribedChannels.clear()
      presenceReadyChannels.clear()

      // Nothing to tear down, so the promise resolves right away and no release call is made.
      if (client == null) {
        pendingDisconnect = null
        emitStatus("disconnected", "disconnect")
        promise.resolve()
        return@execute
      }

      // May be called from the logout thread or the scheduler; it always posts onto the state
      // thread before touching state.
      val completeOnce = {
        stateExecutor.execute {
          // Release and the disconnected status are skipped if a later connect or disconnect
          // raised the generation, but the promise still resolves.
          if (operationGeneration == generation) {
            try {
              RtmClient.release()
            } catch (_: Exception) {
            }
            emitStatus("disconnected", "disconnect")
            // Clears the field only if no newer disconnect replaced it.
            if (pendingDisconnect == promise) {
              pendingDisconnect = null
            }
          }
          promise.resolve()
        }
      }

      unsubscribeAllBestEffort(client, channels) {
        // Logout success, logout failure, a thrown exception and the timeout all race here; the
        // first one wins and the rest do nothing.
        val completed = AtomicBoolean(false)
        val completeTerminal = {
          if (completed.compareAndSet(false, true)) {
            completeOnce()
          }
        }

        // Do not wait for logout longer than the timeout.
        scheduler.schedule(
          { completeTerminal() },
          logoutTimeoutMs,
          TimeUnit.MILLISECONDS
        )

        // Logout runs on its own daemon thread, so the state thread is not held while the logout
        // call runs.
        val logoutThread = Thread(
          {
            try {
              client.logout(object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) = completeTerminal()
                override fun onFailure(errorInfo: ErrorInfo) = completeTerminal()
              })
            } catch (_: Exception) {
              completeTerminal()
            }
          },
          "expo.modules.xpeakagorartm.logout"
        )
        logoutThread.isDaemon = true
        logoutThread.start()
      }
    }
  }

  /**
   * Calls completion exactly once, after every channel has answered or after
   * unsubscribeAllTimeoutMs, whichever comes first.
   */
  private fun unsubscribeAllBestEffort(
    client: RtmClient,
    channels: List<String>,
    completion: () -> Unit
  ) {
    // With no channels, completion runs synchronously on the caller's thread.
    if (channels.isEmpty()) {
      completion()
      return
    }

    val completed = AtomicBoolean(false)
    val completeOnce = {
      if (completed.compareAndSet(false, true)) {
        completion()
      }
    }

    // Touched only on the state thread: callbacks re-post before tick, and the catch path runs
    // inside the caller's state task.
    var remaining = channels.size
    fun tick() {
      remaining -= 1
      if (remaining <= 0) completeOnce()
    }

    // Example: with three channels where one never answers, the other two ticks leave remaining at
    // 1 and this timeout fires completion after 2.5 s.
    scheduler.schedule(
      { stateExecutor.execute { completeOnce() } },
      unsubscribeAllTimeoutMs,
      TimeUnit.MILLISECONDS
    )

    channels.forEach { channel ->
      try {
        client.unsubscribe(channel, object : ResultCallback<Void> {
          override fun onSuccess(result: Void?) = stateExecutor.execute { tick() }
          override fun onFailure(errorInfo: ErrorInfo) = stateExecutor.execute { tick() }
        })
      } catch (_: Exception) {
        // A throwing unsubscribe counts as answered, so it cannot keep completion waiting until
        // the timeout.
        tick()
      }
    }
  }

  /**
   * Forwards each message with a local receive time; events that arrive after disconnect or
   * teardown are dropped.
   */
  private fun handleMessageEvent(event: MessageEvent) {
    stateExecutor.execute {
      if (rtmClient == null) return@execute
      sendEvent(
        "onMessage",
        mapOf(
          "channelName" to (event.channelName ?: ""),
          "publisher" to (event.publisherId ?: ""),
          "message" to extractMessage(event),
          "receivedAt" to System.currentTimeMillis()
        )
      )
    }
  }

  /**
   * Either settles a pending presence probe or maps a presence event into the onPresence payload
   * for JavaScript.
   */
  private fun handlePresenceEvent(event: PresenceEvent) {
    stateExecutor.execute {
      if (rtmClient == null) return@execute

      // Only a message-channel snapshot on the current probe channel counts as proof that presence
      // works; any other event type falls through.
      val probeChannel = presenceProbeChannel
      val channelName = event.channelName ?: ""
      if (probeChannel != null &&
        channelName == probeChannel &&
        event.channelType == RtmConstants.RtmChannelType.MESSAGE &&
        event.eventType == RtmConstants.RtmPresenceEventType.SNAPSHOT
      ) {
        settlePresenceProbeLocked(true)
        return@execute
      }

      // Events of probe channels are not forwarded to JS.
      if (channelName.startsWith("wait-presence-")) return@execute

      // Event types outside the mapped set are dropped.
      val mappedEventType = mapPresenceEventType(event.eventType) ?: return@execute
      val fallbackUserId = event.publisherId?.takeIf { it.isNotEmpty() }

      val interval = event.interval
      val joined = interval?.joinUserList ?: emptyList()
      val left = interval?.leaveUserList ?: emptyList()
      val timeout = interval?.timeoutUserList ?: emptyList()

      // Example: REMOTE_JOIN with no interval and publisher "u1" gives joinedUserIds ["u1"], empty
      // left and timeout lists, and publisher "u1".
      val resolvedJoined = joined.ifEmpty {
        if (mappedEventType == "REMOTE_JOIN" && fallbackUserId != null) listOf(fallbackUserId) else emptyList()
      }
      val resolvedLeft = left.ifEmpty {
        if (mappedEventType == "REMOTE_LEAVE" && fallbackUserId != null) listOf(fallbackUserId) else emptyList()
      }
      val resolvedTimeout = timeout.ifEmpty {
        if (mappedEventType == "REMOTE_TIMEOUT" && fallbackUserId != null) listOf(fallbackUserId) else emptyList()
      }

      // Only snapshot events are expected to carry this list; for the rest it is empty.
      val snapshotUserIds = event.snapshot?.userStateList
        ?.mapNotNull { it.userId }
        ?.filter { it.isNotEmpty() }
        ?: emptyList()

      val payload = mutableMapOf<String, Any?>(
        "channelName" to (event.channelName ?: ""),
        "eventType" to mappedEventType,
        "snapshotUserIds" to snapshotUserIds,
        "joinedUserIds" to resolvedJoined,
        "leftUserIds" to resolvedLeft,
        "timeoutUserIds" to resolvedTimeout,
        "timestamp" to event.timestamp
      )
      if (fallbackUserId != null) payload["publisher"] = fallbackUserId

      sendEvent("onPresence", payload)
    }
  }

  /**
   * Maps link-state changes to onStatus, and also raises onError for a login from the same user
   * elsewhere or for a failed link.
   */
  private fun handleLinkStateEvent(event: LinkStateEvent) {
    stateExecutor.execute {
      val state = event.currentState
      // After disconnect, only terminal states get through, so a late failure or disconnect notice
      // still reaches JavaScript.
      if (rtmClient == null && state != RtmConstants.RtmLinkState.FAILED && state != RtmConstants.RtmLinkState.DISCONNECTED) {
        return@execute
      }

      val reasonCode = event.reasonCode
      // A same-user login elsewhere is reported with the fixed reason "remote-login" instead of
      // the SDK's text.
      val isRemoteLogin = reasonCode == RtmConstants.RtmLinkStateChangeReason.SAME_UID_LOGIN
      val reason = if (isRemoteLogin) "remote-login" else sanitizeReason(event.reason ?: "link-state-change")
      val code = reasonCode?.let { RtmConstants.RtmLinkStateChangeReason.getValue(it) }

      emitStatus(mapLinkState(state), reason, code)

      // A remote login raises one error and skips the FAILED check, even if the state is also
      // FAILED.
      if (isRemoteLogin) {
        emitError("connection", code ?: 27, "remote-login")
        return@execute
      }

      // Other failures fall back to code -1 when the SDK gives no reason code.
      if (state == RtmConstants.RtmLinkState.FAILED) {
        emitError("connection", code ?: -1, reason)
      }
    }
  }

  private fun handleTokenWillExpire() {
    stateExecutor.execute {
      if (rtmClient == null) return@execute
      sendEvent("onTokenWillExpire", emptyMap<String, Any?>())
    }
  }

  /**
   * Must run on the state thread; it rejects the promise as a side effect when it returns false,
   * so callers just return.
   */
  private fun isCurrentGeneration(operationGeneration: Long, promise: OncePromise): Boolean {
    if (operationGeneration != generation) {
      promise.reject("ERR_RTM_SUPERSEDED", "RTM operation was superseded by a newer connect or disconnect")
      return false
    }
    return true
  }

  /**
   * Runs on the state thread: settles any probe with false, forgets all local state, sends
   * fire-and-forget unsubscribes and releases the SDK.
   */
  private fun destroyClientLocked() {
    clearPresenceProbeLocked(resolveWithValue = false)
    val client = rtmClient
    val channels = subscribedChannels.keys.toList()
    rtmClient = null
    subscribedChannels.clear()
    presenceReadyChannels.clear()

    // Uses the client captured before the field was nulled, since no callback reads the results.
    if (client != null) {
      channels.forEach { channel ->
        if (channel.isNotEmpty()) {
          try {
            client.unsubscribe(channel, noopCallback)
          } catch (_: Exception) {
          }
        }
      }
    }
    // Runs even when no client existed, for example on the first connect.
    try {
      RtmClient.release()
    } catch (_: Exception) {
    }
  }

  /**
   * Runs up to presenceReadyAttempts probes; completion gets true on the first success and false
   * on exhaustion or supersession.
   */
  private fun ensurePresenceReady(operationGeneration: Long, completion: (Boolean) -> Unit) {
    tryPresenceReady(0, operationGeneration, completion)
  }

  /**
   * Must run on the state thread, because waitPresenceReady reads and writes probe state.
   */
  private fun tryPresenceReady(attempt: Int, operationGeneration: Long, completion: (Boolean) -> Unit) {
    if (operationGeneration != generation) {
      completion(false)
      return
    }

    waitPresenceReady(operationGeneration, presenceReadyTimeoutMs) { ready ->
      stateExecutor.execute {
        if (operationGeneration != generation) {
          completion(false)
          return@execute
        }
        if (ready) {
          completion(true)
          return@execute
        }
        // Example: attempt 0 fails, retry after 1000 ms; attempt 1 fails, retry after 2000 ms;
        // attempt 2 fails and completes false.
        val nextAttempt = attempt + 1
        if (nextAttempt >= presenceReadyAttempts) {
          completion(false)
          return@execute
        }
        // Retry with a linearly growing delay.
        scheduler.schedule(
          {
            stateExecutor.execute {
              tryPresenceReady(nextAttempt, operationGeneration, completion)
            }
          },
          nextAttempt.toLong() * 1000,
          TimeUnit.MILLISECONDS
        )
      }
    }
  }

  // Subscribes to a throwaway channel and waits for its presence snapshot to tell whether presence works.
  private fun waitPresenceReady(
    operationGeneration: Long,
    timeoutMs: Long,
    completion: (Boolean) -> Unit
  ) {
    // Must run on the state thread; a stale generation or a missing client completes false at once
    // without subscribing.
    val client = rtmClient
    if (operationGeneration != generation || client == null) {
      completion(false)
      return
    }

    // Settles any earlier probe with false so its caller is not left waiting.
    clearPresenceProbeLocked(resolveWithValue = false)
    // Timestamp plus a random hex suffix, so back-to-back probes use distinct channel names; the
    // prefix is what handlePresenceEvent filters on.
    val probeChannel = "wait-presence-${System.currentTimeMillis()}-${Integer.toHexString((Math.random() * 0xFFFFF).toInt())}"
    presenceProbeChannel = probeChannel
    presenceProbeContinuation = completion

    // The timeout only settles the probe it was scheduled for; if a newer probe has replaced it,
    // it does nothing.
    scheduler.schedule(
      {
        stateExecutor.execute {
          if (presenceProbeChannel == probeChannel) {
            settlePresenceProbeLocked(false)
          }
        }
      },
      timeoutMs,
      TimeUnit.MILLISECONDS
    )

    // Presence-only and quiet: the probe needs no messages and only waits for the snapshot event.
    val options = SubscribeOptions().apply {
      withMessage = false
      withPresence = true
      beQuiet = true
    }

    // Success is ignored, because only the snapshot event proves readiness; a failure settles the
    // probe false right away.
    client.subscribe(probeChannel, options, object : ResultCallback<Void> {
      override fun onSuccess(responseInfo: Void?) = Unit
      override fun onFailure(errorInfo: ErrorInfo) {
        stateExecutor.execute {
          if (operationGeneration != generation) return@execute
          if (presenceProbeChannel == probeChannel) {
            settlePresenceProbeLocked(false)
          }
        }
      }
    })
  }

  /**
   * Must run on the state thread; if no continuation is pending it does nothing.
   */
  private fun settlePresenceProbeLocked(value: Boolean) {
    val continuation = presenceProbeContinuation ?: return
    // Fields are cleared before the continuation runs, so the continuation can start a new probe
    // without clearing it.
    presenceProbeContinuation = null
    val probeChannel = presenceProbeChannel
    presenceProbeChannel = null

    val client = rtmClient
    // Unsubscribes the probe channel using whatever client is current, skipped when there is none.
    if (!probeChannel.isNullOrEmpty() && client != null) {
      try {
        client.unsubscribe(probeChannel, noopCallback)
      } catch (_: Exception) {
      }
    }

    continuation(value)
  }

  private fun clearPresenceProbeLocked(resolveWithValue: Boolean) {
    // A pending caller is settled, which also unsubscribes the probe channel.
    if (presenceProbeContinuation != null) {
      settlePresenceProbeLocked(resolveWithValue)
      return
    }

    // Covers a probe channel recorded without a waiting continuation: it is forgotten and
    // unsubscribed.
    val probeChannel = presenceProbeChannel
    presenceProbeChannel = null

    val client = rtmClient
    if (!probeChannel.isNullOrEmpty() && client != null) {
      try {
        client.unsubscribe(probeChannel, noopCallback)
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Turns SDK link states into the status strings sent in onStatus events.
   */
  private fun mapLinkState(state: RtmConstants.RtmLinkState?): String {
    return when (state) {
      RtmConstants.RtmLinkState.IDLE -> "idle"
      RtmConstants.RtmLinkState.CONNECTING -> "connecting"
      RtmConstants.RtmLinkState.CONNECTED -> "connected"
      // A suspended link is reported as disconnected; a null or unlisted state is reported as
      // failed.
      RtmConstants.RtmLinkState.DISCONNECTED, RtmConstants.RtmLinkState.SUSPENDED -> "disconnected"
      else -> "failed"
    }
  }

  /**
   * Returns null for unlisted types, which handlePresenceEvent treats as a signal to drop the
   * event.
   */
  private fun mapPresenceEventType(type: RtmConstants.RtmPresenceEventType?): String? {
    return when (type) {
      RtmConstants.RtmPresenceEventType.SNAPSHOT -> "SNAPSHOT"
      RtmConstants.RtmPresenceEventType.INTERVAL -> "INTERVAL"
      RtmConstants.RtmPresenceEventType.REMOTE_JOIN -> "REMOTE_JOIN"
      RtmConstants.RtmPresenceEventType.REMOTE_LEAVE -> "REMOTE_LEAVE"
      RtmConstants.RtmPresenceEventType.REMOTE_TIMEOUT -> "REMOTE_TIMEOUT"
      RtmConstants.RtmPresenceEventType.REMOTE_STATE_CHANGED -> "REMOTE_STATE_CHANGED"
      RtmConstants.RtmPresenceEventType.ERROR_OUT_OF_SERVICE -> "ERROR_OUT_OF_SERVICE"
      else -> null
    }
  }

  /**
   * This is the code that makes subscribeInternal fall back to a message-only subscription.
   */
  private fun isPresenceNotReadyCode(code: Int): Boolean {
    return code == -13001
  }

  /**
   * The code key is left out of the payload when no code is given, and is not set to null.
   */
  private fun emitStatus(state: String, reason: String, code: Int? = null) {
    val payload = mutableMapOf<String, Any?>(
      "state" to state,
      "reason" to sanitizeReason(reason)
    )
    // Subscribe success passes 0, so the payload carries code 0.
    if (code != null) {
      payload["code"] = code
    }
    sendEvent("onStatus", payload)
  }

  /**
   * Reasons are sanitized again here, even when the caller already did so.
   */
  private fun emitError(operation: String, code: Int, reason: String) {
    sendEvent(
      "onError",
      mapOf(
        "operation" to operation,
        "code" to code,
        "reason" to sanitizeReason(reason)
      )
    )
  }

  /**
   * A missing SDK error code becomes -1.
   */
  private fun errorCodeValue(errorInfo: ErrorInfo): Int {
    return errorInfo.errorCode?.let { RtmConstants.RtmErrorCode.getValue(it) } ?: -1
  }

  /**
   * Returns "" when the message or its data is null; a byte payload is decoded as UTF-8.
   */
  private fun extractMessage(event: MessageEvent): String {
    val data = event.message?.data ?: return ""
    return when (data) {
      is String -> data
      is ByteArray -> data.toString(Charsets.UTF_8)
      else -> data.toString()
    }
  }

  // Hides reasons that look like they carry a token (JWT-like text) or are overly long.
  private fun sanitizeReason(reason: String): String {
    // Checks run on the trimmed text, but a reason that passes is returned untrimmed.
    val trimmed = reason.trim()
    if (trimmed.lowercase().startsWith("eyj") && trimmed.contains(".")) {
      return "token-related-error"
    }
    // Example: "invalid token" is 13 characters and is kept, while a 50-character reason
    // containing "token" is replaced.
    if (trimmed.lowercase().contains("eyj") ||
      (trimmed.lowercase().contains("token") && trimmed.length > 40)
    ) {
      return "token-related-error"
    }
    // Any reason over 256 characters is also replaced, whatever it says.
    if (trimmed.length > 256) {
      return "token-related-error"
    }
    // The replacement text itself passes: it contains "token" but is only 19 characters long, so
    // sanitizing twice leaves it unchanged.
    return reason
  }
}
