/*
 * Asks the package manager for the package's info; NameNotFoundException means it is not
 * installed.
 */
package com.ralrotia.commonutils.app;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
