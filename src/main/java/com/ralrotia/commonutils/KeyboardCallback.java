package com.ralrotia.commonutils;

import android.view.ViewGroup;

/**
 * The view that {@link SoftKeyboardHelper} keeps above the soft keyboard.
 */
public interface KeyboardCallback {

    /**
     * Layout params of the view; the helper sets their bottom margin to the keyboard's height.
     */
    ViewGroup.LayoutParams getHostLayoutParams();

    void requestHostLayout();

    void onKeyboardVisibilityChanged(boolean visible);
}
