/*
 * Runs briefly whenever WeChat sends a callback intent. It passes the intent to the live module
 * instance, or to the cold-start handler when no instance exists, then finishes at once.
 */
package expo.modules.wechat.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.wechat.ExpoWechatModule

@Suppress("DEPRECATION")
class WXEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ExpoWechatModule.moduleInstance.let { if (it != null) it.handleIntent(intent) else ExpoWechatModule.handleColdStartIntent(this, intent) }
    finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent keeps getIntent() pointing at this newest intent.
    setIntent(intent)
    ExpoWechatModule.moduleInstance.let { if (it != null) it.handleIntent(intent) else ExpoWechatModule.handleColdStartIntent(this, intent) }
    finish()
  }
}
