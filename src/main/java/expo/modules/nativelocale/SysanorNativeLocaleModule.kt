/*
 * Exposes an Expo module to JavaScript that sets the app's locale list from a tag string and
 * reports the first system locale's country.
 */
package expo.modules.nativelocale

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.LocaleManagerCompat
import androidx.core.os.LocaleListCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SysanorNativeLocaleModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SysanorNativeLocale")

    // The tag may list several comma-separated tags, e.g. "fr-CA,en", applied in that order.
    Function("setAppLocale") { tag: String ->
      AppCompatDelegate.setApplicationLocales(
        LocaleListCompat.forLanguageTags(tag),
      )
    }

    // Upper-cased country of the first system locale, or null when unavailable
    Function("getSystemRegionCode") {
      // With no React context attached, there is nothing to query.
      val ctx = appContext.reactContext ?: return@Function null
      val list: LocaleListCompat = LocaleManagerCompat.getSystemLocales(ctx)
      if (list.isEmpty) return@Function null
      val first = list[0] ?: return@Function null
      val country = first.country ?: return@Function null
      // A locale without a region has an empty country, which becomes null here.
      country.uppercase().takeIf { it.isNotEmpty() }
    }
  }
}
