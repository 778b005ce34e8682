/*
 * Holds one view's fill and border settings and draws them in three steps that the owning view
 * calls: clip to the rounded content area, fill that area, then stroke the border along the canvas
 * edge. The content rectangle comes from UIView.getContentRect, so these views and UIView inset
 * their content the same way. The public fields can be changed directly; nothing here redraws the
 * view.
 */
package com.ralrotia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

/**
 * The rounded background and border of the UI layouts, text and image views, read from the same
 * attributes as {@link UIView}: a fill from backgroundColor to gradientColor and a border from
 * borderColor to borderGradientColor, left to right.
 */
public class UIBackground {
    public int backgroundColor;
    public int gradientColor;
    public int borderColor;
    public int borderGradientColor;
    public float borderWidth;
    public float borderOffset;
    public float radius;

    public UIBackground(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UIView, 0, 0);
        backgroundColor = ta.getColor(R.styleable.UIView_ui_backgroundColor, 0);
        // When no gradient attribute is set, the gradient end equals the start colour, and
        // drawRoundRect then fills with a plain colour.
        gradientColor = ta.getColor(R.styleable.UIView_ui_gradient_backgroundColor, backgroundColor);
        radius = ta.getDimension(R.styleable.UIView_ui_radius, 0);
        borderWidth = ta.getDimension(R.styleable.UIView_ui_borderWidth, 0);
        borderOffset = ta.getDimension(R.styleable.UIView_ui_borderOffset, 0);
        borderColor = ta.getColor(R.styleable.UIView_ui_borderColor, 0);
        // There is no attribute for the border's gradient end, so the border starts solid until
        // borderGradientColor is written directly.
        borderGradientColor = borderColor;
        ta.recycle();
    }

    /**
     * Setting both ends keeps the fill solid; for a gradient, write gradientColor after this call.
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        gradientColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
        borderGradientColor = color;
    }

    /**
     * Clips later drawing to the rounded content area.
     */
    public void clip(Canvas canvas) {
        // With a zero radius nothing is clipped at all, not even to the square content area.
        if (radius > 0) {
            Path path = new Path();
            path.addRoundRect(UIView.getContentRect(canvas, borderWidth, borderOffset), radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        }
    }

    public void drawBackground(Canvas canvas) {
        // Drawing is skipped only when both ends are transparent; a 0 start with a red end still
        // draws a fade from clear to red.
        if (backgroundColor != 0 || gradientColor != 0) {
            UIView.drawBackground(canvas, UIView.getContentRect(canvas, borderWidth, borderOffset), backgroundColor, gradientColor, radius);
        }
    }

    public void drawBorder(Canvas canvas) {
        if (borderWidth <= 0 || (borderColor == 0 && borderGradientColor == 0)) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        // The stroke is centred on its path, so insetting by half the width keeps it inside the
        // canvas: width 4 gives a rect from 2 to width-2.
        float half = borderWidth / 2f;
        RectF rect = new RectF(half, half, canvas.getWidth() - half, canvas.getHeight() - half);
        paint.setShader(new LinearGradient(rect.left, 0, rect.right, 0, borderColor, borderGradientColor, Shader.TileMode.CLAMP));
        // The border's corners sit the gap plus half a stroke outside the content's corners:
        // radius 10, offset 2 and width 4 give 14. A zero radius gives square corners.
        float r = radius > 0 ? radius + borderOffset + half : 0;
        canvas.drawRoundRect(rect, r, r, paint);
    }
}
