/*
 * Bridges JavaScript and WeChat's open SDK. registerApp creates the API and keeps it only when
 * registration succeeds. The share functions run as coroutines, and sendReqSuspend parks each
 * request's continuation in pendingRequests under its transaction; handleIntent's onResp later
 * removes that continuation and resumes it with WeChat's answer. Show-message requests from WeChat
 * become onShowMessage events, and a payload stored with cachePendingShowMessage is handed out
 * once by getPendingShowMessage. moduleInstance points at the live module so that companion code
 * can reach its context.
 */
package expo.modules.wechat

import android.app.Activity
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class ExpoWechatModule : Module() {
  // Set only by registerApp.
  var api: IWXAPI? = null

  /**
   * Builds a new exception on each read; shares made before registerApp reject with it.
   */
  val apiNotRegisteredException
    get() = CodedException("ERR_WECHAT_NOT_REGISTERED", "WeChat API is not registered, call registerApp first", null)

  override fun definition() = ModuleDefinition {
    Name("ExpoWechat")

    Events("onShowMessage")

    OnCreate { moduleInstance = this@ExpoWechatModule }

    OnDestroy {
      // Cleared only while it still names this module, so a newer module created before this one
      // is destroyed stays reachable.
      if (moduleInstance === this@ExpoWechatModule) moduleInstance = null
      api?.detach()
    }

    AsyncFunction("registerApp") { appId: String ->
      val wxApi = WXAPIFactory.createWXAPI(requireNotNull(appContext.reactContext), appId, true)
      // JavaScript receives registerApp's boolean. On false, any earlier api is kept.
      wxApi.registerApp(appId).also { if (it) api = wxApi }
    }

    AsyncFunction("shareImage") Coroutine { options: ShareImageOptions -> shareImage(options) }

    AsyncFunction("shareMusic") Coroutine { options: ShareMusicOptions -> shareMusic(options) }

    AsyncFunction("shareVideo") Coroutine { options: ShareVideoOptions -> shareVideo(options) }

    AsyncFunction("shareWebpage") Coroutine { options: ShareWebpageOptions -> shareWebpage(options) }

    AsyncFunction("getPendingShowMessage") { consumePendingShowMessage() }
  }

  /** What WeChat sends the app: answers to requests, and "show message" requests for JavaScript. */
  fun handleIntent(intent: Intent) {
    // Without registration, an API with no app id is made just to read this intent.
    val wxApi = api ?: WXAPIFactory.createWXAPI(appContext.reactContext, null, true)
    wxApi.handleIntent(intent, object : IWXAPIEventHandler {
      override fun onReq(req: BaseReq?) {
        if (req is ShowMessageFromWX.Req) sendEvent("onShowMessage", buildShowMessagePayload(req))
      }

      override fun onResp(resp: BaseResp?) {
        resp ?: return
        // An answer whose transaction is unknown or already answered finds nothing here. Removing
        // the entry first means each continuation is resumed at most once.
        pendingRequests.remove(resp.transaction)?.resume(
          mapOf("type" to resp.type, "errCode" to resp.errCode, "errStr" to resp.errStr, "transaction" to resp.transaction, "openId" to resp.openId),
        )
      }
    })
  }

  companion object {
    @Volatile
    var moduleInstance: ExpoWechatModule? = null

    internal val pendingRequests = ConcurrentHashMap<String, Continuation<Any?>>()
    /**
     * Read and written only through the two synchronized methods below.
     */
    private var pendingShowMessage: Map<String, Any?>? = null

    fun handleColdStartIntent(activity: Activity, intent: Intent) {
      WXAPIFactory.createWXAPI(activity, null, true).handleIntent(intent, ColdStartIntentHandler())
    }

    fun buildShowMessagePayload(req: ShowMessageFromWX.Req): Map<String, Any?> {
      val message = req.message
      return mapOf(
        "lang" to req.lang,
        "country" to req.country,
        "title" to message?.title,
        "description" to message?.description,
        "messageAction" to message?.messageAction,
        "messageExt" to message?.messageExt,
        "extInfo" to (message?.mediaObject as? WXAppExtendObject)?.extInfo,
      )
    }

    @Synchronized
    fun cachePendingShowMessage(payload: Map<String, Any?>) {
      // A later payload replaces one that has not yet been consumed.
      pendingShowMessage = payload
    }

    /** The cached message once; null after it. */
    @Synchronized
    fun consumePendingShowMessage(): Map<String, Any?>? = pendingShowMessage.also { pendingShowMessage = null }
  }
}

/** Sends the request and returns WeChat's answer to it, which comes back through WXEntryActivity. */
suspend fun IWXAPI.sendReqSuspend(req: BaseReq): Any? = suspendCoroutine { continuation ->
  ExpoWechatModule.pendingRequests[req.transaction] = continuation
  // A refused request is taken out of the map before the failure is raised, so no entry waits for
  // an answer that cannot come.
  if (!sendReq(req)) {
    ExpoWechatModule.pendingRequests.remove(req.transaction)
    continuation.resumeWithException(CodedException("ERR_WECHAT_SEND", "WeChat did not take the request", null))
  }
}
