package com.ralrotia.eggplant.utils;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import com.ralrotia.commonutils.ScreenUtils;

/**
 * Pages that draw their own top bar under a transparent status bar.
 */
public class StatusBarUtils {

    /**
     * A light top bar: dark status bar icons; the top bar is moved below the status bar.
     * statusBarColor and topBarColor are the colours the page's top bar starts with.
     */
    public static void setupStatusBar(Window window, int statusBarColor, int topBarColor, View topBar) {
        setStatusBar(window, statusBarColor, topBarColor, true, false, topBar);
    }

    /**
     * darkIcons picks dark status bar icons (for light pages); overlay leaves the top bar where it
     * is, else it is padded down by the status bar height.
     */
    public static void setStatusBar(Window window, int statusBarColor, int topBarColor, boolean darkIcons,
                                    boolean overlay, View topBar) {
        window.setStatusBarColor(Color.TRANSPARENT);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (darkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        if (topBar != null && !overlay) {
            topBar.setPadding(topBar.getPaddingLeft(),
                    topBar.getPaddingTop() + ScreenUtils.getStatusBarHeight(topBar.getContext()),
                    topBar.getPaddingRight(), topBar.getPaddingBottom());
        }
    }

    /**
     * Sets the view's top padding to the status bar height, so its content starts below the bar.
     */
    public static void adjustStatusBarPadding(View view) {
        view.setPadding(view.getPaddingLeft(), ScreenUtils.getStatusBarHeight(view.getContext()),
                view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * The colour ratio of the way from one colour to the other, channel by channel (alpha too):
     * 0 gives from, 1 gives to.
     */
    public static int blendColor(int from, int to, float ratio) {
        float inverse = 1 - ratio;
        int a = (int) (Color.alpha(from) * inverse + Color.alpha(to) * ratio);
        int r = (int) (Color.red(from) * inverse + Color.red(to) * ratio);
        int g = (int) (Color.green(from) * inverse + Color.green(to) * ratio);
        int b = (int) (Color.blue(from) * inverse + Color.blue(to) * ratio);
        return Color.argb(a, r, g, b);
    }
}
