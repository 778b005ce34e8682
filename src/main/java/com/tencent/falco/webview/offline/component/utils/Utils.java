package com.tencent.falco.webview.offline.component.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When each package was last checked for updates, in prefs "local_html" under
 * "offline_last_up_" + bid (others reset it with putInt(key, 0)).
 */
public class Utils {
    private static final String PREF_FILE = "local_html";
    private static final String KEY_PREFIX = "offline_last_up_";

    public static long getLastUpTime(Context context, String bid) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        Object value = sp.getAll().get(KEY_PREFIX + bid);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public static void updateLastUpTime(Context context, String bid, long time) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
                .putLong(KEY_PREFIX + bid, time).apply();
    }
}
