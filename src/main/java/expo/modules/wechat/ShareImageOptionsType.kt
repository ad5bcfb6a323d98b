package expo.modules.wechat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private val _createExpoModifiers_ShareImageOptionsType = object : () -> KType {
        // Supplies the KType for ShareImageOptions; typeOf runs on each invoke.
        override operator fun invoke(): KType  = typeOf<ShareImageOptions>()
      }
