/*
 * A lighter UIButton variant with a translucent grey fill, dark text and a thin grey outline, set
 * by overwriting the superclass's fields after its constructor runs. Both shorter constructors
 * delegate to the three-argument one.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;

/**
 * 应用通用按钮
 */

public class AppThemeLightButton extends UIButton {

    public AppThemeLightButton(Context context) {
        this(context, null);
    }

    public AppThemeLightButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppThemeLightButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Unlike AppThemeButton, no gradient colours are set here, so those fields keep whatever
        // the superclass constructor assigned.
        backgroundColor = Color.parseColor("#1FDCDCDC");
        textSize = DensityUtils.dpToPx(context, 16.0F);
        textColor = getResources().getColor(R.color.cfg_common_font_black_light);
        disabledBackgroundColor = getResources().getColor(R.color.cfg_common_c4);

        // Outline width and offset are converted from dp to pixels for the current screen density,
        // so the offset is minus one dp in pixels.
        outlineWidth = DensityUtils.dpToPx(context, 2.0F);
        outlineOffset = DensityUtils.dpToPx(context, -1.0F);
        outlineColor = Color.parseColor("#E6E6E6");

    }


}
