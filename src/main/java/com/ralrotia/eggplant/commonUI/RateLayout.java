/*
 * A LinearLayout whose height is measured with the width's measure spec, so both sides get the
 * same constraint; with an exact width of 300 px, the layout is measured 300 px tall as well.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RateLayout extends LinearLayout {

    public RateLayout(Context context) {
        this(context, null);
    }

    public RateLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RateLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
