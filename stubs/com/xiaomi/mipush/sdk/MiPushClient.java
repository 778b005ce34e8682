// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry serves:
// Xiaomi's push channel only registers on Xiaomi phones, which this device is not: no id.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static String getRegId(Context context) {
        return null;
    }
}
