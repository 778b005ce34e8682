package com.ralrotia.ui.text;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrotia.ui.UIBackground;

/**
 * TextView on a rounded gradient background.
 */
public class UITextView extends TextView {
    private final UIBackground shape;

    public UITextView(Context context) {
        this(context, null);
    }

    public UITextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UITextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shape = new UIBackground(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        shape.setBackgroundColor(color);
        invalidate();
    }

    public void setGradientBackgroundColor(int color) {
        shape.gradientColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        shape.drawBackground(canvas);
        shape.drawBorder(canvas);
        super.onDraw(canvas);
    }
}
