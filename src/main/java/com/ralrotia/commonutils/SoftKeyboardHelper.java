/*
 * Resizes a host layout to make room for the soft keyboard and reports whether the keyboard seems
 * open. On each global layout pass of the activity's first content child, it compares the visible
 * window frame height with the last one it saw. When the height changes, it sets the host's
 * RelativeLayout bottom margin to the hidden strip below the frame, asks the host to lay out again
 * and reports visibility.
 */
package com.ralrotia.commonutils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SoftKeyboardHelper {

    private KeyboardCallback callback;

    private View contentView;

    private int lastHeight;

    private RelativeLayout.LayoutParams layoutParams;

    private boolean keyboardVisible;

    private SoftKeyboardHelper(Activity activity, KeyboardCallback callback) {
        this.callback = callback;

        FrameLayout contentContainer = activity.findViewById(android.R.id.content);
        this.contentView = contentContainer.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateLayout();
            }
        });

        //the layoutParams dynamically acts as the virtual keyboard's height.
        layoutParams = (RelativeLayout.LayoutParams) this.callback.getHostLayoutParams();

    }

    public static void attach(Activity activity, KeyboardCallback callback) {
        // The helper is not returned; the registered layout listener keeps it reachable.
        new SoftKeyboardHelper(activity, callback);
    }

    private void updateLayout() {
        Rect rect = getVisibleFrame();
        // lastHeight starts at 0, so the first layout pass always applies the margin.
        if((rect.bottom - rect.top) != this.lastHeight){
            // With a root height of 1920 and a frame bottom of 1200, the margin is 720 and the
            // keyboard counts as visible; a bottom of 1920 gives 0 and hidden. The callback fires
            // on every height change, even when visibility stays the same.
            int visibleHeight = contentView.getRootView().getHeight();
            this.layoutParams.bottomMargin = visibleHeight - rect.bottom;
            this.callback.requestHostLayout();
            this.lastHeight = rect.bottom - rect.top;
            // a hidden area taller than 120px is treated as an open keyboard
            if(visibleHeight - rect.bottom > 120){
                keyboardVisible = true;
            }else{
                keyboardVisible = false;
            }
            callback.onKeyboardVisibilityChanged(keyboardVisible);
        }
    }

    private Rect getVisibleFrame() {
        Rect visibleFrame = new Rect();
        this.contentView.getWindowVisibleDisplayFrame(visibleFrame);
        return visibleFrame;
    }


}
