/*
 * Builds a WeChat music-video share from ShareMusicOptions: song metadata fills a
 * WXMusicVideoObject, which a WXMediaMessage wraps with title, description, extra message and an
 * optional thumbnail before the request is sent.
 */
package expo.modules.wechat

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMusicVideoObject

suspend fun ExpoWechatModule.shareMusic(options: ShareMusicOptions): Any? {
  // Fails before anything is built when no API is registered.
  if (api == null) {
    throw apiNotRegisteredException
  }
  val music = WXMusicVideoObject()
  music.musicUrl = options.musicWebpageUrl
  music.musicDataUrl = options.musicFileUri
  music.songLyric = options.songLyric
  music.hdAlbumThumbFilePath = options.hdAlbumThumbFilePath
  music.hdAlbumThumbFileHash = options.hdAlbumThumbFileHash
  music.singerName = options.singerName
  music.albumName = options.albumName
  music.musicGenre = options.musicGenre
  val issueDate = options.issueDate
  // Only assigned when supplied, so a null issue date keeps the object's default.
  if(issueDate != null) music.issueDate = issueDate
  music.identification = options.identification
  val msg = WXMediaMessage()
  msg.mediaObject = music
  msg.title = options.title
  msg.description = options.description
  msg.messageExt = options.extraMessage
  // When no bitmap results, thumbData stays unset and the share still proceeds.
  val thumbBitmap = WeChatSDKUtils.getBitmapFromBase64OrUri(options.thumbBase64OrImageUri)
  if(thumbBitmap != null) {
    msg.thumbData = WeChatSDKUtils.compressBitmapToTargetSize(thumbBitmap, WeChatSDKUtils.thumbImageSizeKB)
    // Freed once compressed, since only the compressed bytes are kept.
    thumbBitmap.recycle()
  }

  val req = SendMessageToWX.Req()
  req.transaction = "musicVideo"
  req.message = msg
  req.scene = WeChatSDKUtils.getWeChatShareScene(options.scene)
  return api!!.sendReqSuspend(req)

}
