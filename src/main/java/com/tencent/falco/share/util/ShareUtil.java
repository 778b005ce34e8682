/*
 * Wraps startActivity so callers get a boolean instead of an exception when no activity handles
 * the intent or starting it is refused.
 */
package com.tencent.falco.share.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class ShareUtil {
    /**
     * Starts the intent; false when no app takes it.
     */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
