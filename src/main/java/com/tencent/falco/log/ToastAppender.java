package com.tencent.falco.log;

import android.content.Context;

/**
 * Holds the app context for showing log messages as toasts; the logging service sets it on load
 * and clears it on unload.
 */
public class ToastAppender {
    private static volatile Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
