/*
 * Paints its own background in onDraw. First the content area is taken as the canvas inset by
 * outline width plus offset. A bitmap or colour fill goes there, then the outline is stroked along
 * the canvas edge. Each setter stores its value and calls invalidate to redraw. The protected
 * hooks forward to the static helpers, which UIBackground also uses, so subclasses can change one
 * step by overriding it.
 */
package com.ralrotia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that paints its own background: a colour or left-to-right gradient, or a bitmap laid out
 * by content mode (0 stretch, 1 fit inside, 2 fill and crop), in rounded corners, with an optional
 * outline drawn outlineOffset outside the content. Its static helpers do the same for other views.
 */
public class UIView extends View {
    /**
     * Recomputed at the start of every onDraw from the current canvas size, so it stays null until
     * the first draw.
     */
    protected RectF contentArea;
    protected float outlineOffset;
    protected float outlineWidth;
    protected int outlineColor;
    protected float cornerRadius;
    protected Bitmap backgroundBitmap;
    protected int backgroundColor;
    protected int gradientBackgroundColor;
    protected int bitmapBackgroundMode;

    public UIView(Context context) {
        this(context, null);
    }

    public UIView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UIView, defStyleAttr, 0);
        backgroundColor = ta.getColor(R.styleable.UIView_ui_backgroundColor, 0);
        // Without the gradient attribute the end colour equals the start colour, which gives a
        // solid fill.
        gradientBackgroundColor = ta.getColor(R.styleable.UIView_ui_gradient_backgroundColor, backgroundColor);
        cornerRadius = ta.getDimension(R.styleable.UIView_ui_radius, 0);
        outlineWidth = ta.getDimension(R.styleable.UIView_ui_borderWidth, 0);
        outlineOffset = ta.getDimension(R.styleable.UIView_ui_borderOffset, 0);
        outlineColor = ta.getColor(R.styleable.UIView_ui_borderColor, 0);
        // Content mode 0 (stretch) is the default.
        bitmapBackgroundMode = ta.getInt(R.styleable.UIView_ui_contentMode, 0);
        int backgroundRes = ta.getResourceId(R.styleable.UIView_ui_background, 0);
        // A resource id of 0 means no background bitmap; the bitmap is decoded once, here, on the
        // constructing thread.
        if (backgroundRes != 0) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), backgroundRes);
        }
        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        contentArea = computeContentArea(canvas, outlineOffset, outlineWidth);
        // A bitmap takes precedence: the gradient colour is then unused, and backgroundColor only
        // fills beneath the bitmap.
        if (backgroundBitmap != null) {
            drawBitmapBackground(canvas, backgroundBitmap, backgroundColor, bitmapBackgroundMode, contentArea, cornerRadius);
        } else {
            drawColorBackground(canvas, contentArea, backgroundColor, gradientBackgroundColor, cornerRadius);
        }
        drawOutline(canvas, cornerRadius, outlineOffset, outlineWidth, outlineColor);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // Both ends are set, so the fill becomes solid; call setGradient_backgroundColor
        // afterwards for a gradient.
        gradientBackgroundColor = color;
        invalidate();
    }

    /**
     * The resource becomes the background bitmap, drawn by the content mode.
     */
    @Override
    public void setBackgroundResource(int resId) {
        // The resource is decoded synchronously on the calling thread, replacing any earlier
        // bitmap.
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setGradient_backgroundColor(int color) {
        gradientBackgroundColor = color;
        invalidate();
    }

    public void setRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setBorderColor(int color) {
        outlineColor = color;
        invalidate();
    }

    public void setContentMode(int mode) {
        bitmapBackgroundMode = mode;
        invalidate();
    }

    /**
     * This hook takes (offset, width) but the static helper takes (width, offset); overrides must
     * keep this order.
     */
    protected int measureWithOutline(int size, float offset, float width) {
        return measureWithBorder(size, width, offset);
    }

    protected RectF computeContentArea(Canvas canvas, float offset, float width) {
        return getContentRect(canvas, width, offset);
    }

    protected void drawBitmapBackground(Canvas canvas, Bitmap bitmap, int color, int mode, RectF rect, float radius) {
        drawBitmap(canvas, bitmap, color, mode, rect, radius);
    }

    /**
     * The bitmap at width x height, centred in rect over the colour.
     */
    protected void drawSizedBitmapBackground(Canvas canvas, Bitmap bitmap, int width, int height, int color, RectF rect, float radius) {
        // Passing the colour as both ends gives a solid fill; a colour of 0 draws nothing visible.
        drawRoundRect(canvas, rect, color, color, radius);
        // Example: rect centre (50,50) with width 40 and height 20 gives the destination
        // (30,40,70,60). Unlike drawBitmap, the bitmap is not clipped to the corners.
        float l = rect.centerX() - width / 2f;
        float t = rect.centerY() - height / 2f;
        canvas.drawBitmap(bitmap, null, new RectF(l, t, l + width, t + height), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    protected void drawColorBackground(Canvas canvas, RectF rect, int color, int gradientColor, float radius) {
        drawBackground(canvas, rect, color, gradientColor, radius);
    }

    protected void drawOutline(Canvas canvas, float radius, float offset, float width, int color) {
        drawBorder(canvas, radius, width, offset, color);
    }

    protected void drawText(Canvas canvas, String text, int color, float size, boolean bold) {
        // The whole canvas is the rect, so the text is centred in the view.
        drawText(canvas, text, color, size, bold, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
    }

    /**
     * One line of text centred in rect.
     */
    protected void drawText(Canvas canvas, String text, int color, float size, boolean bold, Rect rect) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setFakeBoldText(bold);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean centres the glyph box
        // vertically: centre 50, ascent -30 and descent 10 give baseline 60.
        float baseline = rect.exactCenterY() - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, rect.exactCenterX(), baseline, paint);
    }

    /**
     * The size grown by the border and the gap on both sides.
     */
    public static int measureWithBorder(int size, float borderWidth, float borderOffset) {
        // Example: size 100, border 2 and gap 3 give 110; the cast truncates any fraction.
        return (int) (size + 2 * (borderWidth + borderOffset));
    }

    /**
     * The canvas area inside the border and the gap.
     */
    public static RectF getContentRect(Canvas canvas, float borderWidth, float borderOffset) {
        // Example: a 110-wide canvas with an inset of 5 gives left 5 and right 105.
        float inset = borderWidth + borderOffset;
        return new RectF(inset, inset, canvas.getWidth() - inset, canvas.getHeight() - inset);
    }

    public static void drawBackground(Canvas canvas, RectF rect, int color, int gradientColor, float radius) {
        drawRoundRect(canvas, rect, color, gradientColor, radius);
    }

    /**
     * A border of the given width along the canvas edge; its corners follow the content's radius
     * grown by the gap. Nothing is drawn for a zero width or a transparent colour.
     */
    public static void drawBorder(Canvas canvas, float radius, float borderWidth, float borderOffset, int color) {
        if (borderWidth <= 0 || color == 0) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(color);
        float half = borderWidth / 2f;
        RectF rect = new RectF(half, half, canvas.getWidth() - half, canvas.getHeight() - half);
        // A zero content radius gives a square border; otherwise the corner follows the content
        // corner at the gap plus half a stroke.
        float r = radius > 0 ? radius + borderOffset + half : 0;
        canvas.drawRoundRect(rect, r, r, paint);
    }

    /**
     * Fills rect with the colour, then draws the bitmap in it by mode, clipped to the rounded
     * corners. A colour of -1 (or 0) leaves the area unfilled.
     */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap, int color, int mode, RectF rect, float radius) {
        // As an ARGB int, -1 is 0xFFFFFFFF (opaque white), so white also means no fill here.
        if (color != -1 && color != 0) {
            drawRoundRect(canvas, rect, color, color, radius);
        }
        if (bitmap == null) {
            return;
        }
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        RectF dst = new RectF(rect);
        // Mode 1 takes the smaller scale so the whole bitmap fits, and mode 2 the larger so it
        // covers rect with the overflow clipped. For a 200x100 rect and a 100x100 bitmap, fit
        // gives scale 1 (100x100, centred) and fill gives scale 2 (200x200, 50 cut top and
        // bottom). Any other mode stretches the bitmap to rect.
        if (mode == 1 || mode == 2) {
            float scale = mode == 1 ? Math.min(rect.width() / bw, rect.height() / bh) : Math.max(rect.width() / bw, rect.height() / bh);
            float w = bw * scale;
            float h = bh * scale;
            dst.set(rect.centerX() - w / 2f, rect.centerY() - h / 2f, rect.centerX() + w / 2f, rect.centerY() + h / 2f);
        }
        // The clip is undone by restore, so later drawing such as the outline is not confined to
        // the content area.
        canvas.save();
        if (radius > 0) {
            Path clip = new Path();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
        } else {
            canvas.clipRect(rect);
        }
        canvas.drawBitmap(bitmap, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    /**
     * A rounded rect, filled left to right from color to gradientColor.
     */
    public static void drawRoundRect(Canvas canvas, RectF rect, int color, int gradientColor, float radius) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs horizontally across the rect's width and clamps beyond it; equal
        // colours use a plain paint without a shader.
        if (color != gradientColor) {
            paint.setShader(new LinearGradient(rect.left, 0, rect.right, 0, color, gradientColor, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(color);
        }
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
