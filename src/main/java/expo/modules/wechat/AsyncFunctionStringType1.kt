/*
 * Holds a private function object that returns the reflected Kotlin type of String.
 */
package expo.modules.wechat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private val _createExpoModifiers_AsyncFunctionStringType1 = object : () -> KType {
        override operator fun invoke(): KType  = typeOf<String>()
      }
