package com.ralrotia.ui.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralrotia.ui.UIBackground;

/**
 * ImageView with rounded corners and an optional border.
 */
public class UIImageView extends ImageView {
    private final UIBackground shape;

    public UIImageView(Context context) {
        this(context, null);
    }

    public UIImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shape = new UIBackground(context, attrs);
    }

    public void setRadius(float radius) {
        shape.radius = radius;
        invalidate();
    }

    public void setBorderColor(int color) {
        shape.setBorderColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        shape.clip(canvas);
        shape.drawBackground(canvas);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        shape.drawBorder(canvas);
    }
}
