/*
 * Receives WeChat SDK callbacks and, for show-message requests only, builds a payload through
 * ExpoWechatModule and caches it there as pending; other requests and all responses have no
 * effect.
 */
package expo.modules.wechat

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class ColdStartIntentHandler : IWXAPIEventHandler {
  override fun onReq(req: BaseReq?) {
    // The type check comes before the cast, so only requests of this command type are cast to
    // ShowMessageFromWX.Req.
    if (req != null && req.type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
      val payload = ExpoWechatModule.buildShowMessagePayload(req as ShowMessageFromWX.Req)
      ExpoWechatModule.cachePendingShowMessage(payload)
    }
  }

  override fun onResp(resp: BaseResp?) {}
}
