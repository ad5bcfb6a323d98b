/*
 * Shares a video to WeChat: the video and low-bandwidth URLs go into a WXVideoObject inside a
 * WXMediaMessage, whose thumbnail comes from the given image or, failing that, a frame of a local
 * file.
 */
package expo.modules.wechat

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXVideoObject

suspend fun ExpoWechatModule.shareVideo(options: ShareVideoOptions): Any? {
  if (api == null) {
    throw apiNotRegisteredException
  }
  val video = WXVideoObject()
  video.videoUrl = options.videoUri
  video.videoLowBandUrl = options.lowQualityVideoUri
  val msg = WXMediaMessage()
  msg.mediaObject = video
  msg.title = options.title
  msg.description = options.description
  val thumbBitmap = WeChatSDKUtils.getBitmapFromBase64OrUri(options.thumbBase64OrImageUri)
  if(thumbBitmap != null) {
    msg.thumbData = WeChatSDKUtils.compressBitmapToTargetSize(thumbBitmap, WeChatSDKUtils.thumbImageSizeKB)
    thumbBitmap.recycle()
  } else if (options.videoUri.startsWith("file://")) {
    // Fall back to a frame of the local video, with the "file://" prefix stripped
    val thumbFilePath = options.videoUri.substring(7)
    val videoThumbnailBitmap = WeChatSDKUtils.getVideoThumbnailBitmap(thumbFilePath)
    // If no frame can be extracted, the message goes out without thumbData.
    if(videoThumbnailBitmap != null) {
      msg.thumbData = WeChatSDKUtils.compressBitmapToTargetSize(videoThumbnailBitmap, WeChatSDKUtils.thumbImageSizeKB)
      videoThumbnailBitmap.recycle()
    }
  }

  val req = SendMessageToWX.Req()
  req.transaction = "video"
  req.message = msg
  req.scene = WeChatSDKUtils.getWeChatShareScene(options.scene)
  // The null check at the top is what lets api be dereferenced here.
  return api!!.sendReqSuspend(req)
}
