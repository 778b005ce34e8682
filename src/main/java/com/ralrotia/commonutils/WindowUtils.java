/*
 * Sets an activity's status bar colour and switches the light-status-bar flag on or off from that
 * colour's weighted brightness.
 */
package com.ralrotia.commonutils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowUtils {

    /**
     * Colours the status bar; a light colour gets dark status bar text.
     */
    public static void applyStyle(Activity activity, int statusBarColor) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColor);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Brightness runs 0 to 255: white gives 255 and counts as light; pure green gives 149 and
        // does not.
        boolean light = (Color.red(statusBarColor) * 299 + Color.green(statusBarColor) * 587 + Color.blue(statusBarColor) * 114) / 1000 > 160;
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
