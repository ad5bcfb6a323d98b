/*
 * Holds a private lambda that ignores its arguments and returns consumePendingShowMessage's
 * result.
 */
package expo.modules.wechat

private val _createExpoModifiers_AsyncFunctionWithoutArgsPendingMessage7 = { _: Array<out Any?> ->
      ExpoWechatModule.consumePendingShowMessage()
    }
