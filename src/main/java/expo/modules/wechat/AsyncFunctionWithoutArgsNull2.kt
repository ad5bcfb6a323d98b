/*
 * Holds a private lambda that ignores its argument array and returns null.
 */
package expo.modules.wechat

private val _createExpoModifiers_AsyncFunctionWithoutArgsNull2 = { _: Array<out Any?> ->
      null
    }
