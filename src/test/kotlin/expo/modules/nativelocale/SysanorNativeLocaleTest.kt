/*
 * Checks the locale module through played lines. setAppLocale's tags show as the app locales in
 * the phone report, and an empty string clears them. The region code is the first system locale's
 * country, or null when that locale has none.
 */
package expo.modules.nativelocale

import example.SessionTest
import org.junit.Assert.assertEquals
import org.junit.Test

class SysanorNativeLocaleTest : SessionTest() {
  @Test
  fun setAppLocaleSetsTheAppsLocalesAndEmptyReturnsToTheSystems() {
    assertPrinted("phone locales app=[fr-CA,de] ", play("SysanorNativeLocale.setAppLocale(\"fr-CA,de\")", "phone"))
    assertPrinted("phone locales app=[] ", play("SysanorNativeLocale.setAppLocale(\"\")", "phone"))
  }

  @Test
  fun systemRegionCodeIsTheFirstSystemLocalesCountryOrNull() {
    play("device Google locales=fr-CA,de")
    assertEquals("= \"CA\"", call("SysanorNativeLocale.getSystemRegionCode()"))
    play("device Google locales=fr")
    assertEquals("= null", call("SysanorNativeLocale.getSystemRegionCode()"))
  }
}
