/*
 * Builds the download engine's init parameter once, from the first context given, for later
 * getParam calls.
 */
package com.tencent.txdownloader.core;

import android.content.Context;

import com.tencent.halley.HalleyInitParam;

/**
 * The Halley download engine's setup for this app.
 */
public class HalleyHelper {
    private static HalleyInitParam sParam;

    public static synchronized void init(Context context) {
        if (sParam == null) {
            sParam = new HalleyInitParam(context, context.getPackageName());
        }
    }

    public static synchronized HalleyInitParam getParam() {
        // Null until init has run.
        return sParam;
    }
}
