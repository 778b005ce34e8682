package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralrotia.ui.button.UIButton;

public class FadeButton extends UIButton {

    public FadeButton(Context context) {
        this(context, null);
    }

    public FadeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dims to 0.55 opacity on press and restores it on release or cancel. The click fires
        // on ACTION_UP only when the release is inside the view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.55f);
                break;

            case MotionEvent.ACTION_UP:
                setAlpha(1f);
                if (event.getX() >= 0 && event.getX() < getWidth()
                        && event.getY() >= 0 && event.getY() < getHeight()) {
                    performClick();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                break;
        }
        // Consumes every event, so this view keeps receiving the rest of the gesture.
        return true;
    }
}
