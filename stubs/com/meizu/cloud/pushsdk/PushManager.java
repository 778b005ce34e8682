// Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk), which no registry serves: Meizu's push
// channel only registers on Meizu phones, which this device is not: no id.
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {

    public static String getPushId(Context context) {
        return null;
    }
}
