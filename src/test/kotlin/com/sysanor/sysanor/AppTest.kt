/*
 * Starts the app through a played line and checks the Expo host it builds: the module names in the
 * package list's order, both packages by class, and MainActivity as the host's activity.
 */
package com.sysanor.sysanor

import example.SessionTest
import expo.modules.kotlin.ModuleHost
import expo.modules.xpeakopeninstall.SysanorOpeninstallPackage
import expo.modules.xpeakpushcapability.SysanorPushCapabilityPackage
import org.junit.Assert.assertEquals
import org.junit.Test

class AppTest : SessionTest() {
  @Test
  fun startCreatesTheModulesAndPackages() {
    play("start")
    val host = ModuleHost.current!!
    assertEquals(listOf("SysanorNativeLocale", "ExpoWechat", "SysanorAgoraRtm", "SysanorOpeninstall", "SysanorPushCapability"), host.modules.keys.toList())
    assertEquals(listOf(SysanorOpeninstallPackage::class, SysanorPushCapabilityPackage::class), host.packages.map { it::class })
    assertEquals(MainActivity::class.java, host.activity!!.javaClass)
  }
}
