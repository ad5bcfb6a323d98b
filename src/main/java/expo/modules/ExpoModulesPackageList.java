/*
 * Names what the Expo host loads for the app: getPackageList builds a new instance of each of its
 * two packages on every call, and getModulesList gives the five module classes in the order that
 * AppTest expects of the host's module names.
 */
package expo.modules;

import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

// What Expo's autolinking generates: the app's native modules and packages.
public class ExpoModulesPackageList {
  public static List<Package> getPackageList() {
    return Arrays.<Package>asList(
      new expo.modules.xpeakopeninstall.SysanorOpeninstallPackage(),
      new expo.modules.xpeakpushcapability.SysanorPushCapabilityPackage()
    );
  }

  public List<Class<? extends Module>> getModulesList() {
    return Arrays.<Class<? extends Module>>asList(
      expo.modules.nativelocale.SysanorNativeLocaleModule.class,
      expo.modules.wechat.ExpoWechatModule.class,
      expo.modules.xpeakagorartm.SysanorAgoraRtmModule.class,
      expo.modules.xpeakopeninstall.SysanorOpeninstallModule.class,
      expo.modules.xpeakpushcapability.SysanorPushCapabilityModule.class
    );
  }
}
