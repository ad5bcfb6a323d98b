/*
 * Plays WeChat module calls and WeChat-side events through a session and compares the printed
 * lines. Shares need registerApp first; after that, each share prints the request WeChat received
 * and resolves with its answer map. A show message reaches a listener while the app runs, and one
 * shown before start is returned once by getPendingShowMessage.
 */
package expo.modules.wechat

import android.graphics.Bitmap
import android.util.Base64
import example.SessionTest
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class ExpoWechatTest : SessionTest() {
  /**
   * Asserts that registerApp answers true; every test that shares calls this first.
   */
  private fun registered() = assertEquals("= true", call("ExpoWechat.registerApp(\"wx0123456789abcdef\")"))

  @Test
  fun registerAppSetsTheApiThatSharesNeed() {
    // Before registerApp, a share rejects with the not-registered code and message.
    assertEquals("! ERR_WECHAT_NOT_REGISTERED WeChat API is not registered, call registerApp first", call("ExpoWechat.shareWebpage({\"url\":\"https://a.example\"})"))
    registered()
  }

  @Test
  fun shareWebpageReachesWeChatAndResolvesWithItsAnswer() {
    registered()
    // The "timeline" scene prints as scene=1, and the answer map echoes the request's transaction,
    // here "webpage".
    assertEquals(
      listOf(
        "wechat webpage {scene=1 title=Lesson description=null object=WXWebpageObject webpageUrl=https://a.example/p isSecretMessage=false}",
        "= {\"type\":2,\"errCode\":0,\"errStr\":null,\"transaction\":\"webpage\",\"openId\":null}",
      ),
      play("ExpoWechat.shareWebpage({\"url\":\"https://a.example/p\",\"title\":\"Lesson\",\"scene\":\"timeline\"})"),
    )
    assertEquals("! ERR_INVALID_URL Webpage URL is empty", call("ExpoWechat.shareWebpage({\"url\":\"\"})"))
  }

  @Test
  fun shareImageSendsTheImageWithAThumbnail() {
    registered()
    val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    // A 300 by 200 PNG sent with a data: prefix, which the base64 branch strips up to "base64,"
    // before decoding.
    val image = Base64.encodeToString(png, Base64.NO_WRAP)
    val lines = play("ExpoWechat.shareImage({\"base64OrImageUri\":\"data:image/png;base64,$image\"})")
    // Only the prefix is compared, so the thumbnail bytes are not checked.
    assertPrinted("wechat img {scene=0 title=null description=null thumbData=", lines)
    assertPrinted("= {\"type\":2,\"errCode\":0", lines)
    assertEquals("! ERR_NO_IMAGE_FOUND Please provide a valid image data", call("ExpoWechat.shareImage({})"))
  }

  @Test
  fun shareMusicAndShareVideoReachWeChatWithTheirFields() {
    registered()
    // issueDate, a whole number, fills the Long field.
    val music = play("ExpoWechat.shareMusic({\"musicWebpageUrl\":\"https://m.example/s\",\"musicFileUri\":\"https://m.example/s.mp3\",\"singerName\":\"Ann\",\"issueDate\":1700000000,\"title\":\"Song\"})")
    assertPrinted("wechat musicVideo {scene=0 title=Song description=null object=WXMusicVideoObject musicUrl=https://m.example/s musicDataUrl=https://m.example/s.mp3 singerName=Ann", music)
    assertPrinted("= {\"type\":2,\"errCode\":0", music)
    val video = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(64)) }
    val lines = play("ExpoWechat.shareVideo({\"videoUri\":\"file://${video.path}\",\"title\":\"Clip\"})")
    // Only the request line is checked; the answer that follows it is not.
    assertEquals("wechat video {scene=0 title=Clip description=null object=WXVideoObject videoUrl=file://${video.path}}", lines[0])
  }

  @Test
  fun showMessageReachesJavaScriptWhileRunning() {
    play("listen ExpoWechat.onShowMessage")
    assertEquals(
      listOf("event ExpoWechat.onShowMessage {\"lang\":\"zh_CN\",\"country\":\"CN\",\"title\":\"Hi\",\"description\":null,\"messageAction\":null,\"messageExt\":\"lesson=1\",\"extInfo\":null}"),
      play("wechat show {\"title\":\"Hi\",\"messageExt\":\"lesson=1\"}"),
    )
  }

  @Test
  fun showMessageAtAColdStartIsReturnedOnce() {
    // Because the message is shown before start, it is waiting for getPendingShowMessage once the
    // app runs.
    play("wechat show {\"title\":\"Cold\",\"extInfo\":\"lesson=2\"}", "start")
    assertEquals(
      "= {\"lang\":\"zh_CN\",\"country\":\"CN\",\"title\":\"Cold\",\"description\":null,\"messageAction\":null,\"messageExt\":null,\"extInfo\":\"lesson=2\"}",
      call("ExpoWechat.getPendingShowMessage()"),
    )
    // A second read finds the message already consumed.
    assertEquals("= null", call("ExpoWechat.getPendingShowMessage()"))
  }
}
