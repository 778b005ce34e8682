// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves:
// the ids and keys of the phone makers' push channels, kept; none of those channels is on this
// device.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class XGPushConfig {
    private static final Map<String, String> VENDOR_KEYS = new HashMap<>();
    private static boolean otherPush;

    public static void setMiPushAppId(Context context, String id) {
        VENDOR_KEYS.put("mi.id", id);
    }

    public static void setMiPushAppKey(Context context, String key) {
        VENDOR_KEYS.put("mi.key", key);
    }

    public static void setMzPushAppId(Context context, String id) {
        VENDOR_KEYS.put("mz.id", id);
    }

    public static void setMzPushAppKey(Context context, String key) {
        VENDOR_KEYS.put("mz.key", key);
    }

    public static void setOppoPushAppId(Context context, String id) {
        VENDOR_KEYS.put("oppo.id", id);
    }

    public static void setOppoPushAppKey(Context context, String key) {
        VENDOR_KEYS.put("oppo.key", key);
    }

    public static void enableOtherPush(Context context, boolean enable) {
        otherPush = enable;
    }
}
