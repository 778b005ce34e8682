package com.ralrotia.commonutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard state, read like {@link SoftKeyboardHelper} does: the keyboard counts as shown when
 * more than 120 px of the window are hidden below the visible frame.
 */
public class KeyboardUtils {
    private static final int KEYBOARD_MIN_HEIGHT = 120;

    public interface KeyboardListener {
        void onKeyboardChanged(boolean show, int bottomOffset);
    }

    /**
     * The listener hears each change of the hidden height, with that height.
     */
    public static void addKeyboardListener(Activity activity, final KeyboardListener listener) {
        final View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastOffset = -1;

            @Override
            public void onGlobalLayout() {
                int offset = hiddenHeight(content);
                if (offset != lastOffset) {
                    lastOffset = offset;
                    listener.onKeyboardChanged(offset > KEYBOARD_MIN_HEIGHT, offset);
                }
            }
        });
    }

    public static boolean isKeyboardShowing(Activity activity) {
        return hiddenHeight(activity.getWindow().getDecorView()) > KEYBOARD_MIN_HEIGHT;
    }

    /**
     * Hides the keyboard of the view's window, or of the activity's focused view when view is null.
     */
    public static void hideKeyboard(Activity activity, View view) {
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) {
            target = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    private static int hiddenHeight(View view) {
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        return Math.max(0, view.getRootView().getHeight() - frame.bottom);
    }
}
