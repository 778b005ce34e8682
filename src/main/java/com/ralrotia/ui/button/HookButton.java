package com.ralrotia.ui.button;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Another name of {@link UIButton}.
 */
public class HookButton extends UIButton {

    public HookButton(Context context) {
        super(context);
    }

    public HookButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
