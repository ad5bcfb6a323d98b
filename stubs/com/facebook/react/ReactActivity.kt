// Stand-in for React Native's ReactActivity as Expo wraps it: starts the module host and passes the
// activity's onCreate, onNewIntent and onDestroy to the packages' lifecycle listeners.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import expo.modules.kotlin.ModuleHost

open class ReactActivity : Activity() {
  private var listeners = emptyList<ReactActivityLifecycleListener>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val host = ModuleHost.start(this)
    host.activity = this
    listeners = host.packages.flatMap { it.createReactActivityLifecycleListeners(this) }
    listeners.forEach { it.onCreate(this, savedInstanceState) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    listeners.forEach { it.onNewIntent(intent) }
  }

  override fun onDestroy() {
    listeners.forEach { it.onDestroy(this) }
    ModuleHost.current?.takeIf { it.activity === this }?.destroy()
    super.onDestroy()
  }
}
