// Stand-in for androidx.appcompat's AppCompatDelegate, setApplicationLocales only. The real one
// reaches the platform's LocaleManager through a live AppCompat activity, whose theme resources
// Debian's aapt can't compile; this one makes that platform call itself (Android 13, SDK 33, and up).
package androidx.appcompat.app

import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import androidx.core.os.LocaleListCompat
import expo.modules.kotlin.ModuleHost

object AppCompatDelegate {
  @JvmStatic
  fun setApplicationLocales(locales: LocaleListCompat) {
    if (Build.VERSION.SDK_INT < 33) return
    val context = ModuleHost.current?.context ?: return
    context.getSystemService(LocaleManager::class.java)
      ?.applicationLocales = LocaleList.forLanguageTags(locales.toLanguageTags())
  }
}
