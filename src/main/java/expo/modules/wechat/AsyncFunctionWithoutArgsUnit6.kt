/*
 * Holds a private lambda that ignores its argument array and returns Unit.
 */
package expo.modules.wechat

private val _createExpoModifiers_AsyncFunctionWithoutArgsUnit6 = { _: Array<out Any?> ->
      Unit
    }
