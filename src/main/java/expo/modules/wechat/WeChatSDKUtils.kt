package expo.modules.wechat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import java.io.ByteArrayOutputStream

object WeChatSDKUtils {
  // WeChat refuses a message whose thumbData is larger than this.
  const val thumbImageSizeKB = 64

  fun getWeChatShareScene(scene: String?): Int = when (scene) {
    "timeline" -> SendMessageToWX.Req.WXSceneTimeline
    "favorite" -> SendMessageToWX.Req.WXSceneFavorite
    else -> SendMessageToWX.Req.WXSceneSession
  }

  /** A file or content URI, or base64 data (with or without a data: prefix); null when missing or undecodable. */
  fun getBitmapFromBase64OrUri(value: String?): Bitmap? {
    if (value.isNullOrBlank()) return null
    return runCatching {
      if (value.startsWith("file://") || value.startsWith("content://")) {
        val context = ExpoWechatModule.moduleInstance?.appContext?.reactContext ?: return null
        context.contentResolver.openInputStream(Uri.parse(value))?.use { BitmapFactory.decodeStream(it) }
      } else {
        val bytes = Base64.decode(value.substringAfter("base64,"), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      }
    }.getOrNull()
  }

  /** JPEG bytes no larger than targetKB: the quality is lowered first, then the size halved. */
  fun compressBitmapToTargetSize(bitmap: Bitmap, targetKB: Int): ByteArray {
    var current = bitmap
    var quality = 100
    while (true) {
      val out = ByteArrayOutputStream()
      current.compress(Bitmap.CompressFormat.JPEG, quality, out)
      if (out.size() <= targetKB * 1024 || (current.width == 1 && current.height == 1)) {
        if (current !== bitmap) current.recycle()
        return out.toByteArray()
      }
      if (quality > 10) {
        quality -= 10
      } else {
        val smaller = Bitmap.createScaledBitmap(current, maxOf(1, current.width / 2), maxOf(1, current.height / 2), true)
        if (current !== bitmap) current.recycle()
        current = smaller
      }
    }
  }

  fun getVideoThumbnailBitmap(path: String): Bitmap? = runCatching {
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(path)
      retriever.getFrameAtTime(0)
    } finally {
      retriever.release()
    }
  }.getOrNull()
}
