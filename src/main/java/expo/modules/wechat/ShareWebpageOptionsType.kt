/*
 * Supplies the reflected KType of ShareWebpageOptions each time it is invoked.
 */
package expo.modules.wechat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ShareWebpageOptionsType : () -> KType {
  override fun invoke(): KType = typeOf<ShareWebpageOptions>()
}
