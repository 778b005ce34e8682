/*
 * Checks two fixed package names through PackageUtil's package-manager lookup, one method per app.
 */
package com.ralrotia.commonutils.apps;

import android.content.Context;

import com.ralrotia.commonutils.app.PackageUtil;

public class ThirdPartyAppChecker {

    public static boolean isWechatInstalled(Context context) {
        return PackageUtil.isAppInstalled(context, "com.tencent.mm");
    }

    public static boolean isQqInstalled(Context context) {
        return PackageUtil.isAppInstalled(context, "com.tencent.mobileqq");
    }
}
