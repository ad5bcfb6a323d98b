// Stand-in for vivo's push SDK (com.vivo.push): the messages its receiver hands the app.
package com.vivo.push.model

class UPSNotificationMessage(val msgId: Long, val title: String?, val content: String?, val skipContent: String?)

class UnvarnishedMessage(val msgId: Long, val message: String?)
