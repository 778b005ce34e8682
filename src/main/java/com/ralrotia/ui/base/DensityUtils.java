/*
 * Converts dp and sp to pixels by the display density, rounding to the nearest pixel by adding 0.5
 * before the int cast truncates. The context-free overloads use the application context, and every
 * other dp method passes straight through to dpToPx.
 */
package com.ralrotia.ui.base;

import android.content.Context;

import com.ralrotia.commonutils.AppContext;

/**
 * dp/sp to pixel conversion with the context's display metrics (or the app's when none is given).
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        // Example: 10dp at density 2.75 gives 27.5 + 0.5 = 28. For negative values the cast
        // truncates toward zero, so -10dp gives -27.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dpToPx(AppContext.getContext(), dp);
    }

    public static int dpToPxInt(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int sp2px(Context context, float sp) {
        // scaledDensity includes the user's font-size setting, so the same sp can give more pixels
        // than the same dp.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int getScreenWidth() {
        // widthPixels follows the current display metrics, so it changes with orientation.
        return AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
    }
}
