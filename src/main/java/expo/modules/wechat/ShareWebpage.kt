/*
 * Shares a webpage link to WeChat, rejecting an empty URL, then wrapping the URL, extra info and
 * canvas XML in a WXWebpageObject sent with title, description and thumbnail.
 */
package expo.modules.wechat

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import expo.modules.kotlin.exception.CodedException

suspend fun ExpoWechatModule.shareWebpage(options: ShareWebpageOptions): Any? {
  if (api == null) {
    throw apiNotRegisteredException
  }
  val url = options.url
  // Only an empty string is rejected here; other malformed URLs pass through.
  if (url.isEmpty()) {
    throw CodedException("ERR_INVALID_URL", "Webpage URL is empty", null)
  }
  val webpage = WXWebpageObject()
  webpage.webpageUrl = url
  webpage.extInfo = options.extraInfo
  webpage.canvasPageXml = options.canvasPageXml
  val msg = WXMediaMessage()
  msg.mediaObject = webpage
  msg.title = options.title
  msg.description = options.description
  val thumbBitmap = WeChatSDKUtils.getBitmapFromBase64OrUri(options.thumbBase64OrImageUri)
  if(thumbBitmap != null) {
    msg.thumbData = WeChatSDKUtils.compressBitmapToTargetSize(thumbBitmap, WeChatSDKUtils.thumbImageSizeKB)
    // The bitmap is released once it has been compressed into thumbData.
    thumbBitmap.recycle()
  }

  val req = SendMessageToWX.Req()
  // Each share kind sets its own transaction tag on the request.
  req.transaction = "webpage"
  req.message = msg
  req.scene = WeChatSDKUtils.getWeChatShareScene(options.scene)
  return api!!.sendReqSuspend(req)
}
