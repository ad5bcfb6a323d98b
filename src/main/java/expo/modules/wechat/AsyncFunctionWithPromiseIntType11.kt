/*
 * Holds a private function object that returns the reflected Kotlin type of Int.
 */
package expo.modules.wechat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private val _createExpoModifiers_AsyncFunctionWithPromiseIntType11 = object : () -> KType {
        override operator fun invoke(): KType  = typeOf<Int>()
      }
