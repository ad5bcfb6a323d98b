// Stand-in for OPPO's push SDK (com.heytap.msp.push): the answers to register.
package com.heytap.msp.push.callback

interface ICallBackResultService {
  fun onRegister(responseCode: Int, registerID: String?)

  fun onError(errorCode: Int, message: String?)
}
