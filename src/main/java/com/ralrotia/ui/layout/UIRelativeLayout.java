package com.ralrotia.ui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralrotia.ui.UIBackground;

/**
 * RelativeLayout with a rounded gradient background and a border; colours are given as
 * ColorDrawables.
 */
public class UIRelativeLayout extends RelativeLayout {
    private final UIBackground shape;

    public UIRelativeLayout(Context context) {
        this(context, null);
    }

    public UIRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shape = new UIBackground(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * A colour drawable becomes the start of the rounded fill; other drawables are set as usual.
     */
    @Override
    public void setBackground(Drawable background) {
        if (background instanceof ColorDrawable && shape != null) {
            shape.setBackgroundColor(((ColorDrawable) background).getColor());
            invalidate();
        } else {
            super.setBackground(background);
        }
    }

    public void setGradientBackground(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            shape.gradientColor = ((ColorDrawable) drawable).getColor();
            invalidate();
        }
    }

    public void setBorderColor(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            shape.setBorderColor(((ColorDrawable) drawable).getColor());
            invalidate();
        }
    }

    public void setBorderWidth(float width) {
        shape.borderWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        shape.drawBackground(canvas);
        shape.drawBorder(canvas);
        super.onDraw(canvas);
    }
}
