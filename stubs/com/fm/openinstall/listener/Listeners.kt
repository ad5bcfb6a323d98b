// Stand-in for the openinstall SDK (com.fm.openinstall): its answers.
package com.fm.openinstall.listener

import com.fm.openinstall.model.AppData
import com.fm.openinstall.model.Error

fun interface AppWakeUpListener {
  fun onWakeUpFinish(appData: AppData?, error: Error?)
}

interface AppInstallListener {
  fun onInstallFinish(appData: AppData?, error: Error?)
}
