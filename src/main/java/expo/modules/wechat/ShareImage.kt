/*
 * Shares one image to WeChat from a suspending extension on ExpoWechatModule. It requires a
 * registered API and then decodes the main image from base64 or URI. It compresses a separately
 * given thumbnail, or else the main image, to the configured thumbnail size. It then sends the
 * request and returns the SDK's result.
 */
package expo.modules.wechat

import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import expo.modules.kotlin.exception.CodedException

suspend fun ExpoWechatModule.shareImage(options: ShareImageOptions): Any? {
  // Fails before any decoding when no API is registered.
  if (this.api == null) {
    throw apiNotRegisteredException
  }
  val message = WXMediaMessage()

  val req = SendMessageToWX.Req()
  req.transaction = "img"
  req.scene = WeChatSDKUtils.getWeChatShareScene(options.scene)

  WeChatSDKUtils.getBitmapFromBase64OrUri(options.base64OrImageUri)?.let {
    val imgObj = WXImageObject(it)
    imgObj.imgDataHash = options.imageDataHash  // 使用SDK的哈希值方案

    message.mediaObject = imgObj
    val thumbBitmap: Bitmap? = WeChatSDKUtils.getBitmapFromBase64OrUri(options.thumbBase64OrImageUri)
    if (thumbBitmap != null) {
      message.thumbData = WeChatSDKUtils.compressBitmapToTargetSize(
        thumbBitmap,
        WeChatSDKUtils.thumbImageSizeKB
      )
      thumbBitmap.recycle()
    } else {
      message.thumbData = WeChatSDKUtils.compressBitmapToTargetSize(
        it,
        WeChatSDKUtils.thumbImageSizeKB
      )
    }
    // Both bitmaps are recycled once compressed, so neither may be read after this point.
    it.recycle()
  } ?: run {
    // Reached only when the main image fails to decode; a missing thumbnail is not an error.
    throw CodedException("ERR_NO_IMAGE_FOUND", "Please provide a valid image data", null)
  }
  req.message = message

  return api!!.sendReqSuspend(req)
}
