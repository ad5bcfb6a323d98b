/*
 * Supplies the reflected KType of ShareVideoOptions when invoked as a function.
 */
package expo.modules.wechat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ShareVideoOptionsType : () -> KType {
  override fun invoke(): KType = typeOf<ShareVideoOptions>()
}
