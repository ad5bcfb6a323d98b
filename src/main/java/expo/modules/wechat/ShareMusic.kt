package expo.modules.wechat

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMusicVideoObject

/**
 * Shares a music-video card. Throws apiNotRegisteredException before any SDK object is built if
 * api is null.
 */
suspend fun ExpoWechatModule.shareMusic(options: ShareMusicOptions): Any? {
  if (api == null) {
    throw apiNotRegisteredException
  }
  val musicUrl = options.musicWebpageUrl
  val musicDataUrl = options.musicFileUri
  val singleLyric = options.songLyric
  val hdAlbumThumbFilePath = options.hdAlbumThumbFilePath
  val hdAlbumThumbFileHash = options.hdAlbumThumbFileHash
  val singerName = options.singerName
  val albumName = options.albumName
  val musicGenre = options.musicGenre
  val issueDate = options.issueDate
  val identification = options.identification

  val music = WXMusicVideoObject()
  music.musicUrl = musicUrl
  music.musicDataUrl = musicDataUrl
  music.songLyric = singleLyric
  music.hdAlbumThumbFilePath = hdAlbumThumbFilePath
  music.hdAlbumThumbFileHash = hdAlbumThumbFileHash
  music.singerName = singerName
  music.albumName = albumName
  music.musicGenre = musicGenre
  // issueDate is only assigned when given, so otherwise the object keeps its own default.
  if(issueDate != null) music.issueDate = issueDate
  music.identification = identification
  val msg = WXMediaMessage()
  msg.mediaObject = music
  msg.title = options.title
  msg.description = options.description
  msg.messageExt = options.extraMessage
  val thumbBitmap = WeChatSDKUtils.getBitmapFromBase64OrUri(options.thumbBase64OrImageUri)
  if(thumbBitmap != null) {
    // The bitmap is recycled right after compression and must not be used past this block.
    msg.thumbData = WeChatSDKUtils.compressBitmapToTargetSize(thumbBitmap, 64)
    thumbBitmap.recycle()
  }

  val req = SendMessageToWX.Req()
  req.transaction = "musicVideo"
  req.message = msg
  req.scene = WeChatSDKUtils.getWeChatShareScene(options.scene)
  return api!!.sendReqSuspend(req)

}
