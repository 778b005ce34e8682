/*
 * Gives an AppCompatButton a rounded-rectangle background whose fill colour follows the pressed
 * and enabled states. The XML constructors read the radius and three colours, updateBackground
 * builds one CornerDrawable per state inside a StateListDrawable, and onLayout resizes those
 * drawables to the button's final size. The one-argument constructor reads no attributes and
 * builds no drawables, which is why onLayout null-checks them.
 */
package com.ralrotia.ui.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.ralrotia.ui.R;

/**
 * 自定义带有圆角度的方形按钮
 */

public class DMCornerButton extends AppCompatButton {


    /**
     * Radius in pixels; 0 makes CornerDrawable draw a plain rectangle.
     */
    private float cornerRadius;
    /**
     * 按钮在正常状态的背景色
     */
    private int backgroundColor;
    /**
     * 按钮按下状态的背景色，默认与正常状态背景色相同
     */
    private int pressBackgroundColor;
    /**
     * 按钮不可用状态背景色，默认与正常状态背景色相同
     */

    private int disabledBackgroundColor;
    /**
     * Kept as fields so onLayout can resize them; each call to updateBackground replaces all
     * three.
     */
    private CornerDrawable normalDrawable = null;
    private CornerDrawable pressDrawable = null;
    private CornerDrawable disabledDrawable = null;


    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DMCornerButton, defStyle, 0);
        cornerRadius = a.getDimension(R.styleable.DMCornerButton_rcb_cornerRadius, 0.0f);
        // Default is fully transparent; the pressed and disabled colours fall back to this value.
        backgroundColor = a.getColor(R.styleable.DMCornerButton_rcb_backgroundColor, 0x00000000);

        disabledBackgroundColor = a
                .getColor(R.styleable.DMCornerButton_rcb_backgroundColorDisabled, backgroundColor);

        pressBackgroundColor = a.getColor(R.styleable.DMCornerButton_rcb_backgroundColorPress,
                backgroundColor);

        // Runs during construction, when width and height are still 0, so the drawables stay empty
        // until onLayout sizes them.
        updateBackground();
        a.recycle();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Size comes from the layout bounds: left 10 and right 130 give a fill 120 px wide,
        // starting at 0,0 in the drawable's own coordinates.
        if (normalDrawable != null) {
            normalDrawable.setSize(right - left, bottom - top);
        }
        if (pressDrawable != null) {
            pressDrawable.setSize(right - left, bottom - top);
        }
        if (disabledDrawable != null) {
            disabledDrawable.setSize(right - left, bottom - top);
        }
    }

    /**
     * 更新按钮的不同状态背景
     */
    public void updateBackground() {
        normalDrawable = new CornerDrawable(backgroundColor, cornerRadius);
        normalDrawable.setSize(getWidth(), getHeight());

        pressDrawable = new CornerDrawable(pressBackgroundColor, cornerRadius);
        pressDrawable.setSize(getWidth(), getHeight());

        disabledDrawable = new CornerDrawable(disabledBackgroundColor, cornerRadius);
        disabledDrawable.setSize(getWidth(), getHeight());

        // The first matching state set wins: enabled and not pressed picks normal, enabled and
        // pressed picks press, and any disabled state picks disabled whether pressed or not.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, normalDrawable);
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressDrawable);
        drawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
        setBackgroundDrawable(drawable);
    }


    public DMCornerButton(Context context) {
        super(context);
    }

    public DMCornerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DMCornerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }


    /**
     * 绘制圆角Drawable
     */
    private static class CornerDrawable extends Drawable {

        final int color;
        final float radius;
        final Paint paint;
        private RectF rect;


        CornerDrawable(int color, float radius) {
            this.color = color;
            this.radius = radius;
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(color);
            rect = new RectF();
        }

        @Override
        public void draw(@Nullable Canvas canvas) {
            // Fills rect, which only setSize changes; bounds given to the drawable by the view are
            // not used.
            if (radius == 0.0f) {
                canvas.drawRect(rect, paint);
            } else {
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
        }

        @Override
        public void setAlpha(@IntRange(from = 0L, to = 255L) int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }


        /**
         * Anchored at the origin, so the fill spans from 0,0 to width,height.
         */
        public void setSize(int width, int height) {
            rect.left = 0;
            rect.top = 0;
            rect.right = width;
            rect.bottom = height;
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the colour may carry alpha and rounded corners leave
            // pixels uncovered.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
