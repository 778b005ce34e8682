package com.tencent.okweb.debug;

/**
 * Global switches of the web container, set through OkWebConfiguration.Builder.
 */
public class DebugSetting {
    public static boolean sDebugMode = false;
    public static boolean sDisableOffline = false;
    public static boolean sDisableX5 = false;
}
