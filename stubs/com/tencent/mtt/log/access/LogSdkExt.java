// Stand-in for the mtt log SDK (com.tencent.mtt.log.access, not served by any registry), whose
// upload server cannot be had here: the SDK's own logging switch.
package com.tencent.mtt.log.access;

public class LogSdkExt {
    static boolean sSdkLog;

    public static void enableSdkLog(boolean enable) {
        sSdkLog = enable;
    }
}
