// Stand-in for vivo's push SDK (com.vivo.push): the answer to a registration id query.
package com.vivo.push.listener

interface IPushQueryActionListener {
  fun onSuccess(regId: String?)

  fun onFail(errorCode: Int?)
}
