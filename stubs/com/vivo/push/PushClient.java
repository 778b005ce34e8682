// Stand-in for the vivo push SDK (com.vivo.push), which no registry serves: vivo's push channel only
// registers on vivo phones, which this device is not: no id.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static final PushClient INSTANCE = new PushClient();

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    public String getRegId() {
        return null;
    }
}
