// Device stand-in for the WeChat app on the phone (a host program, not rebuilt): it installs
// com.tencent.mm with the signature and SDK level the WeChat SDK checks for, takes each request the
// SDK sends it, prints it (`wechat <transaction> <the message's fields>`), and answers it through
// the app's WXEntryActivity as WeChat does; it also sends the app "show message" requests.
package com.tencent.mm

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object WeChatApp {
  const val PACKAGE = "com.tencent.mm"
  private const val TOKEN = "com.tencent.mm.openapi.token"

  /** Where the app prints what WeChat received. */
  var printer: (String) -> Unit = ::println

  /** Installs WeChat, signed with the certificate the SDK checks for (read from the SDK itself). */
  fun install(context: Context) {
    val sdkClass = Build::class.java.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.use { it.readBytes() }
    val certificate = Regex("308202[0-9a-f]{600,}").find(String(sdkClass, Charsets.ISO_8859_1))!!.value
    val application = ApplicationInfo().apply {
      packageName = PACKAGE
      metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT) }
    }
    @Suppress("DEPRECATION")
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
      packageName = PACKAGE
      applicationInfo = application
      signatures = arrayOf(Signature(certificate))
      activities = arrayOf(ActivityInfo().apply { packageName = PACKAGE; name = "$PACKAGE.plugin.base.stub.WXEntryActivity"; applicationInfo = application })
    })
  }

  /** Takes an intent started towards WeChat: a request is printed and answered; false for others. */
  fun take(context: Context, intent: Intent): Boolean {
    if (intent.component?.packageName != PACKAGE) return false
    val extras = intent.extras ?: return true
    val app = extras.getString("_mmessage_appPackage") ?: return true
    if (extras.getInt("_wxapi_command_type") != 2) return true
    val req = SendMessageToWX.Req(extras)
    printer("wechat ${req.transaction} ${describe(req)}")
    val resp = SendMessageToWX.Resp().apply {
      transaction = req.transaction
      errCode = BaseResp.ErrCode.ERR_OK
    }
    send(context, app, Bundle().also { resp.toBundle(it) })
    return true
  }

  /** WeChat asks the app to show a message: fields title, description, messageExt, messageAction, extInfo, lang, country. */
  fun show(context: Context, fields: JSONObject) {
    val req = ShowMessageFromWX.Req().apply {
      lang = fields.optString("lang", "zh_CN")
      country = fields.optString("country", "CN")
      message = WXMediaMessage(WXAppExtendObject().apply { extInfo = fields.optString("extInfo", null) }).apply {
        title = fields.optString("title", null)
        description = fields.optString("description", null)
        messageExt = fields.optString("messageExt", null)
        messageAction = fields.optString("messageAction", null)
      }
    }
    send(context, context.packageName, Bundle().also { req.toBundle(it) })
  }

  private fun send(context: Context, app: String, bundle: Bundle) {
    bundle.putString("wx_token_key", TOKEN)
    MMessageActV2.send(context, MMessageActV2.Args().apply {
      targetPkgName = app
      content = "weixin://$app"
      this.bundle = bundle
    })
  }

  private fun describe(req: SendMessageToWX.Req): String {
    val message = req.message
    val fields = linkedMapOf<String, Any?>("scene" to req.scene, "title" to message?.title, "description" to message?.description)
    message?.thumbData?.let { fields["thumbData"] = "${it.size} bytes" }
    message?.mediaObject?.let { media ->
      fields["object"] = media.javaClass.simpleName
      for (field in media.javaClass.fields) {
        if (java.lang.reflect.Modifier.isStatic(field.modifiers) || field.name.startsWith("__")) continue
        when (val value = field.get(media)) {
          null, "", 0L -> {}
          is ByteArray -> fields[field.name] = "${value.size} bytes"
          else -> fields[field.name] = value
        }
      }
    }
    return fields.entries.joinToString(" ", "{", "}") { (key, value) -> "$key=$value" }
  }
}
