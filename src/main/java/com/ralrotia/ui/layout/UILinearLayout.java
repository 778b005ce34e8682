package com.ralrotia.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrotia.ui.UIBackground;

/**
 * LinearLayout with a rounded gradient background and a gradient border.
 */
public class UILinearLayout extends LinearLayout {
    private final UIBackground shape;

    public UILinearLayout(Context context) {
        this(context, null);
    }

    public UILinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UILinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shape = new UIBackground(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void setBackgroundColor(int color) {
        shape.setBackgroundColor(color);
        invalidate();
    }

    public void setGradient_backgroundColor(int color) {
        shape.gradientColor = color;
        invalidate();
    }

    public void setBorderColor(int color) {
        shape.setBorderColor(color);
        invalidate();
    }

    public void setBorderGradientColor(int color) {
        shape.borderGradientColor = color;
        invalidate();
    }

    public void setRadius(float radius) {
        shape.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        shape.drawBackground(canvas);
        shape.drawBorder(canvas);
        super.onDraw(canvas);
    }
}
