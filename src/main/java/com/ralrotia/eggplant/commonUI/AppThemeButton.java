/*
 * A UIButton subclass that replaces the base class's default colours and text size with the app's
 * shared theme resources. The two shorter constructors chain to the three-argument one, so every
 * construction path gets the same overrides.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;

/**
 * 应用通用按钮
 */

public class AppThemeButton extends UIButton {
    public AppThemeButton(Context context) {
        this(context, null);
    }

    public AppThemeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppThemeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // The fields are assigned after super(...) returns, so any values the superclass
        // constructor gave them are overwritten here.
        super(context, attrs, defStyleAttr);
        backgroundColor = getResources().getColor(R.color.cfg_common_c2);
        gradientBackgroundColor = getResources().getColor(R.color.cfg_common_c1);
        textSize = DensityUtils.dpToPx(context, 16.0F);
        textColor = getResources().getColor(R.color.cfg_common_tc5);
        disabledBackgroundColor = getResources().getColor(R.color.cfg_common_c4);
        gradientDisabledBackgroundColor = getResources().getColor(R.color.cfg_common_c3);

    }
}
