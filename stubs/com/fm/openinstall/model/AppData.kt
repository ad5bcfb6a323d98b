// Stand-in for the openinstall SDK (com.fm.openinstall): what it answers with.
package com.fm.openinstall.model

class AppData(val channel: String?, val data: String?)

class Error(val errorCode: Int, val errorMsg: String?) {
  /** Only a timeout (-3) is worth asking again. */
  fun shouldRetry(): Boolean = errorCode == -3
}
