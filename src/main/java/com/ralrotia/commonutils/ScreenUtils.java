/*
 * Reads bar sizes from the platform's own dimension and bool resources by name, returning 0 when a
 * name is not found, and changes system UI flags on an activity's decor view. The width, height
 * and no-argument navigation bar methods use the application context from AppContext.
 * setFullScreenStatusBar lets content draw under a transparent status bar, which is why
 * getTopOffset reports the status bar height.
 */
package com.ralrotia.commonutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen, status bar and navigation bar sizes, and the status bar look.
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        return AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return AppContext.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context.getResources(), "status_bar_height");
    }

    /**
     * How far the content reaches under the status bar of a full-screen status bar activity.
     */
    public static int getTopOffset(Activity activity) {
        return getStatusBarHeight(activity);
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // A zero id means the framework has no such resource, and the device is then treated as
        // having no navigation bar.
        return id > 0 && res.getBoolean(id);
    }

    public static int getNavigationBarHeight(Context context) {
        return hasNavigationBar(context) ? getSystemDimen(context.getResources(), "navigation_bar_height") : 0;
    }

    public static int getNavigationBarHeight() {
        return getNavigationBarHeight(AppContext.getContext());
    }

    /**
     * Offset that keeps a bottom window above the navigation bar.
     */
    public static int getBottomOffset() {
        return getNavigationBarHeight();
    }

    public static void setFullScreenStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Clearing the translucent flag and adding this one are both needed for setStatusBarColor
        // to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        // OR-ing onto the current flags keeps those already set, such as a light status bar.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static void setStatusBarTextDark(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The light status bar flag gives dark icons and text; setStatusBarTextLight clears just
        // this bit with & ~.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void setStatusBarTextLight(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private static int getSystemDimen(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
