package expo.modules.wechat

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class ColdStartIntentHandler : IWXAPIEventHandler {
  override fun onReq(req: BaseReq?) {
    // 4: show-message request sent from WeChat
    if (req != null && req.type == 4) {
      // The type check above guarantees this cast succeeds; every other request type is ignored
      // here.
      val wxReq = req as ShowMessageFromWX.Req
      val payload = ExpoWechatModule.buildShowMessagePayload(wxReq)
      // Cached instead of delivered, so the show-message payload can be read later.
      ExpoWechatModule.cachePendingShowMessage(payload)
    }
  }

  override fun onResp(resp: BaseResp?) {}
}
