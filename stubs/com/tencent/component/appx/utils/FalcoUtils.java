// Stand-in for Tencent's internal appx library (com.tencent.component.appx, not served by any
// registry): the app-wide build settings that the bootloader sets once.
package com.tencent.component.appx.utils;

public class FalcoUtils {
    public static class AppConfig {
        private static boolean sDebug;
        private static int sVersionCode;
        private static String sVersionName;

        public static void init(boolean debug, int versionCode, String versionName) {
            sDebug = debug;
            sVersionCode = versionCode;
            sVersionName = versionName;
        }

        public static boolean debug() {
            return sDebug;
        }

        public static String versionName() {
            return sVersionName;
        }
    }
}
