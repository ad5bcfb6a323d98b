/*
 * Record types that Expo fills, field by field and by name, from the options object of each share
 * call. Fields left out keep their defaults: null, or an empty string for videoUri and url. As
 * ExpoWechatTest shows, shareWebpage rejects an empty url with ERR_INVALID_URL.
 */
package expo.modules.wechat

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ShareImageOptions : Record {
  @Field var base64OrImageUri: String? = null
  @Field var imageDataHash: String? = null
  @Field var thumbBase64OrImageUri: String? = null
  /**
   * "timeline" or "favorite" picks that WeChat scene through getWeChatShareScene. Any other value,
   * null included, picks the chat session.
   */
  @Field var scene: String? = null
}

class ShareMusicOptions : Record {
  @Field var musicWebpageUrl: String? = null
  @Field var musicFileUri: String? = null
  @Field var songLyric: String? = null
  @Field var hdAlbumThumbFilePath: String? = null
  @Field var hdAlbumThumbFileHash: String? = null
  @Field var singerName: String? = null
  @Field var albumName: String? = null
  @Field var musicGenre: String? = null
  @Field var issueDate: Long? = null
  @Field var identification: String? = null
  @Field var title: String? = null
  @Field var description: String? = null
  @Field var extraMessage: String? = null
  @Field var thumbBase64OrImageUri: String? = null
  @Field var scene: String? = null
}

class ShareVideoOptions : Record {
  @Field var videoUri: String = ""
  @Field var lowQualityVideoUri: String? = null
  @Field var title: String? = null
  @Field var description: String? = null
  @Field var thumbBase64OrImageUri: String? = null
  @Field var scene: String? = null
}

class ShareWebpageOptions : Record {
  @Field var url: String = ""
  @Field var extraInfo: String? = null
  @Field var canvasPageXml: String? = null
  @Field var title: String? = null
  @Field var description: String? = null
  @Field var thumbBase64OrImageUri: String? = null
  @Field var scene: String? = null
}
