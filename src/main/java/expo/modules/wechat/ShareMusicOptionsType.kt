package expo.modules.wechat

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private val _createExpoModifiers_ShareMusicOptionsType = object : () -> KType {
        // Supplies the KType for ShareMusicOptions; typeOf runs on each invoke.
        override operator fun invoke(): KType  = typeOf<ShareMusicOptions>()
      }
