package com.tencent.falco.login;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the login helper tool used with the demo app ids is installed.
 */
public class LoginToolInstaller {
    private final Context mContext;

    public LoginToolInstaller(Context context) {
        mContext = context;
    }

    public boolean isToolInstalled(String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
