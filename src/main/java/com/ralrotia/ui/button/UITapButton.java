/*
 * A UIButton that flips its state between 0 and 1 on each press and fires a click, consuming every
 * touch event itself.
 */
package com.ralrotia.ui.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 点击变一种颜色，再点回去的按钮
 */

public class UITapButton extends UIButton {


    public UITapButton(Context context) {
        this(context, null);
    }

    public UITapButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UITapButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A non-interactive button still consumes events but doesn't change state.
        if (isInteractive() == false) return true;

        // 在状态 0 和 1 之间切换
        int nextState = (state == 1) ? 0 : 1;
        // Only the press acts, so one tap flips once. Any state other than 1 goes to 1, and 1 goes
        // to 0.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            setState(nextState);
            performClick();
        }
        return true;
    }
}
