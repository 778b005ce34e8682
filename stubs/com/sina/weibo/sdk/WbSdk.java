// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no registry serves:
// Weibo is played by the stand-in, so it is always there; install keeps the app's key.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    public static boolean isWbInstall(Context context) {
        return true;
    }
}
