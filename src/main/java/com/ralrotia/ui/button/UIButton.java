/*
 * A custom button view drawn entirely on a canvas, whose look follows an integer state: 0 normal,
 * 1 pressed, 2 loading, 3 disabled. Attributes supply text, colors, optional per-state bitmaps and
 * a fixed image size. onMeasure wraps the text plus padding when it is not given an exact size.
 * onDraw paints the state's bitmap or color background, then an outline, then either the text or a
 * loading image spun by a ValueAnimator. Touches move between normal and pressed and perform a
 * click on release inside the view, while the loading and disabled states swallow touches.
 */
package com.ralrotia.ui.button;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.annotation.StringRes;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.ralrotia.ui.R;
import com.ralrotia.ui.UIView;
import com.ralrotia.ui.base.DensityUtils;

/**
 * 异形按钮,支持带图片的按钮;
 * <p>
 * 支持自动调整大小;
 */

public class UIButton extends UIView {


    // 按钮的状态(0,正常、1,按下、2,加载中、3,禁用)
    protected int state;
    /**
     * Pressed and disabled fills. Each gradient partner defaults to its solid color, which gives a
     * flat fill.
     */
    protected int pressedBackgroundColor;
    protected int gradientPressedBackgroundColor;

    /**
     * Holds the id last passed to setDisabledBackground, while drawing uses disabledBitmap.
     */
    protected int disabledBackground;
    protected int disabledBackgroundColor;
    protected int gradientDisabledBackgroundColor;

    // 背景图片的绘制宽高
    protected int imageWidth;
    protected int imageHeight;

    // 按钮的文本内容
    protected String text;
    protected int textColor;
    protected int disabledTextColor;
    protected float textSize;


    /**
     * Decoded once from the attribute ids, and null when no bitmap resource was given, in which
     * case onDraw uses the colors.
     */
    protected Bitmap pressedBitmap;
    protected Bitmap disabledBitmap;


    /**
     * Non-null exactly while the loading spin runs, and both start and stop test it.
     */
    private ValueAnimator animator;


    public UIButton(Context context) {
        // Each constructor chains into the three-argument one, so the attributes are read on every
        // path.
        this(context, null);
    }

    public UIButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public UIButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);
    }


    public void initAttributes(AttributeSet attrs, int defStyleAttr) {
        // Reads through the theme with defStyleAttr, so a style can supply defaults that XML
        // attributes override.
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.UIButton, defStyleAttr, 0);

        // State from XML uses the same codes, 0 to 3, as setState.
        state = ta.getInt(R.styleable.UIButton_ui_state, 0);

        // 按钮文本相关属性
        text = ta.getString(R.styleable.UIButton_ui_text);
        // 默认字号 12
        textSize = ta.getDimension(R.styleable.UIButton_ui_textSize, DensityUtils.sp2px(getContext(), 12.0F));
        textColor = ta.getColor(R.styleable.UIButton_ui_textColor, 0xFFFFFFFF);
        // Disabled text falls back to the normal text color.
        disabledTextColor = ta.getColor(R.styleable.UIButton_ui_disabledTextColor, textColor);

        // 按钮图片相关属性
        imageWidth = (int) ta.getDimension(R.styleable.UIButton_ui_imageWidth, 0);
        // Both sizes stay 0 unless set. A zero or negative value in either makes onDraw draw the
        // bitmap by bitmapBackgroundMode instead of at this size.
        imageHeight = (int) ta.getDimension(R.styleable.UIButton_ui_imageHeight, 0);


        // 背景色相关属性;
        pressedBackgroundColor = ta.getColor(R.styleable.UIButton_ui_pressedBackgroundColor, Color.GRAY);
        gradientPressedBackgroundColor = ta.getColor(R.styleable.UIButton_ui_gradient_pressedBackgroundColor, pressedBackgroundColor);
        disabledBackgroundColor = ta.getColor(R.styleable.UIButton_ui_disabledBackgroundColor, Color.GRAY);
        gradientDisabledBackgroundColor = ta.getColor(R.styleable.UIButton_ui_gradient_disabledBackgroundColor, disabledBackgroundColor);

        // 按钮的背景相关属性
        int pressedBackgroundRes = ta.getResourceId(R.styleable.UIButton_ui_pressedBackground, -1);
        // An unset attribute leaves the id at -1. BitmapFactory returns null when it cannot decode
        // a resource, so the bitmap then stays null.
        pressedBitmap = BitmapFactory.decodeResource(getResources(), pressedBackgroundRes);
        int disabledBackgroundRes = ta.getResourceId(R.styleable.UIButton_ui_disabledBackground, -1);
        disabledBitmap = BitmapFactory.decodeResource(getResources(), disabledBackgroundRes);

        ta.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Starts from the offered sizes. The width is replaced only when its spec is not exact and
        // there is text.
        int tWidth = widthSize;
        int tHeight = heightSize;

        // 计算文本宽度
        if (widthMode != MeasureSpec.EXACTLY&&text!=null) {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);

            // Width of the text laid out without wrapping, in pixels, rounded up.
            int textWidth = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint));
            if (widthMode == MeasureSpec.AT_MOST) {
                // AT_MOST caps the text at the space left inside the padding. With widthSize 200,
                // 10 px of padding on each side and text 250 wide, the cap is 180, so tWidth
                // becomes 200.
                textWidth = Math.max(0, Math.min(textWidth, tWidth - getPaddingLeft() - getPaddingRight()));
            }
            // StaticLayout reports the width it was given, so sl.getWidth() equals textWidth here.
            StaticLayout sl = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

            // 宽度等于 paddingLeft + mTextWidth + paddingRight
            tWidth = sl.getWidth() + getPaddingLeft();
            tWidth = tWidth + getPaddingRight();
        }

        // The outline adjustment is applied after padding and text are counted.
        tWidth = measureWithOutline(tWidth, outlineOffset, outlineWidth);

        // 计算文本高度
        if (heightMode == MeasureSpec.EXACTLY) {
            // An exact height gets outlineOffset plus two outline widths added before
            // measureWithOutline. For example, 80 with offset 2 and width 1 becomes 84.
            tHeight = (int) (tHeight + outlineOffset + outlineWidth * 2.0F);
        } else if (text != null) {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);

            // Wraps at the full offered width rather than the padded textWidth, so the line count
            // and height follow widthSize.
            StaticLayout sl = new StaticLayout(text, textPaint, widthSize, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            // 高度等于 paddingTop + mTextHeight + paddingBottom
            tHeight = sl.getHeight() + getPaddingTop();
            tHeight = tHeight + getPaddingBottom();
        } else {
            // With no text and a height spec that is not exact, the width goes back to the offered
            // size and the height stays at heightSize.
            tWidth = widthSize;
        }

        tHeight = measureWithOutline(tHeight, outlineOffset, outlineWidth);

        setMeasuredDimension(tWidth, tHeight);
    }

    /**
     * Created on the first loading draw and reused for every later frame.
     */
    private Matrix matrix;
    private Bitmap loadingBitmap;


    @Override
    protected void onDraw(Canvas canvas) {

        // 计算内容区域
        contentArea = computeContentArea(canvas, outlineOffset, outlineWidth);

        // Loading (2) shares the normal background. Each branch uses the state's bitmap when there
        // is one, drawn at imageWidth by imageHeight when both are positive, and otherwise uses
        // its colors.
        switch (state) {
            case 0:
            case 2:
                if (backgroundBitmap != null) {
                    if (imageWidth <= 0 || imageHeight <= 0) {
                        drawBitmapBackground(canvas, backgroundBitmap, backgroundColor, bitmapBackgroundMode, contentArea, cornerRadius);
                    } else {
                        drawSizedBitmapBackground(canvas, backgroundBitmap, imageWidth, imageHeight,
                                backgroundColor, contentArea, cornerRadius);
                    }
                } else {
                    drawColorBackground(canvas, contentArea, backgroundColor, gradientBackgroundColor, cornerRadius);
                }
                break;
            case 1:

                if (pressedBitmap != null) {
                    if (imageWidth <= 0 || imageHeight <= 0) {
                        drawBitmapBackground(canvas, pressedBitmap, pressedBackgroundColor, bitmapBackgroundMode, contentArea, cornerRadius);
                    } else {
                        drawSizedBitmapBackground(canvas, pressedBitmap, imageWidth, imageHeight,
                                pressedBackgroundColor, contentArea, cornerRadius);
                    }
                } else {
                    drawColorBackground(canvas, contentArea, pressedBackgroundColor, gradientPressedBackgroundColor, cornerRadius);
                }
                break;
            case 3:
                if (disabledBitmap != null) {
                    if (imageWidth <= 0 || imageHeight <= 0) {
                        drawBitmapBackground(canvas, disabledBitmap, disabledBackgroundColor, bitmapBackgroundMode, contentArea, cornerRadius);
                    } else {
                        drawSizedBitmapBackground(canvas, disabledBitmap, imageWidth, imageHeight,
                                disabledBackgroundColor, contentArea, cornerRadius);
                    }
                } else {
                    drawColorBackground(canvas, contentArea, disabledBackgroundColor, gradientDisabledBackgroundColor, cornerRadius);
                }
                break;
        }

        // The outline and the state content come last, so they sit on top of the background.
        drawOutline(canvas, cornerRadius, outlineOffset, outlineWidth, outlineColor);

        drawState(canvas);
    }

    /**
     * Runs on each draw, so leaving the loading state stops the animator at the next redraw.
     */
    protected void drawState(Canvas canvas) {
        switch (state) {
            case 0:
            case 1:
                stopLoadingAnimation();
                if (text != null) {
                    // Here state is 0 or 1, so the test picks textColor.
                    drawText(canvas, text, state == 3 ? disabledTextColor : textColor, textSize, true);
                }
                break;
            case 2:
                // The first loading draw starts the animator, whose updates invalidate the view.
                // Later draws only paint the image at the new angle.
                if (animator == null) {
                    drawLoading(canvas);
                    startLoadingAnimation();
                } else {
                    drawLoading(canvas);
                }
                break;
            case 3:
                stopLoadingAnimation();
                if (text != null) {
                    drawText(canvas, text, state == 3 ? disabledTextColor : textColor, textSize, true);
                }
                break;
        }
    }


    /**
     * Current spin angle in degrees, 0 to 360, written by the animator.
     */
    private float rotation;

    private void drawLoading(Canvas canvas) {
        if (matrix == null) {
            matrix = new Matrix();
        }
        // Decoded once and kept for the life of the view.
        if (loadingBitmap == null) {
            loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_loading);
        }

        int loadingBitmapWidth = loadingBitmap.getWidth();
        int loadingBitmapHeight = loadingBitmap.getHeight();

        int loadingBitmapXRotationOffset = loadingBitmapWidth / 2;
        int loadingBitmapYRotationOffset = loadingBitmapHeight / 2;

        // Centers on the whole canvas rather than on contentArea.
        int loadingBitmapXOffset = (canvas.getWidth() - loadingBitmapWidth) / 2;
        int loadingBitmapYOffset = (canvas.getHeight() - loadingBitmapHeight) / 2;

        matrix.reset();

        // Moves the image center to the origin, rotates, then moves it to the canvas center. A
        // 40x40 image on a 200x80 canvas ends centered at (100, 40).
        matrix.postTranslate(-loadingBitmapXRotationOffset, -loadingBitmapYRotationOffset);
        matrix.postRotate(rotation);

        matrix.postTranslate(loadingBitmapXOffset + loadingBitmapXRotationOffset, loadingBitmapYOffset + loadingBitmapYRotationOffset);

        canvas.drawBitmap(loadingBitmap, matrix, null);
    }


    private void startLoadingAnimation() {
        if (animator == null) {
            // One turn from 0 to 360 every 800 ms, repeating without end. The
            // accelerate-decelerate interpolator eases each turn in and out.
            animator = ValueAnimator.ofFloat(0 ,360f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rotation = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.setDuration(800);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    private void stopLoadingAnimation() {
        if (animator != null) {
            // Cancel halts updates, and nulling lets the next loading draw build a new animator.
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the spin so the animator does not keep invalidating a detached view. It restarts
        // on the next draw if the state is still 2.
        stopLoadingAnimation();
        super.onDetachedFromWindow();
    }


    /**
     * @see View#onTouchEvent(MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Loading and disabled consume every event without changing state, so no click fires and
        // the event is not offered to parents.
        if (!isInteractive()) {
            return true;
        }
        switch (event.getAction()) {
            // Down shows the pressed background, and returning true below keeps the rest of the
            // gesture coming here.
            case MotionEvent.ACTION_DOWN:
                setState(1);
                break;
            case MotionEvent.ACTION_CANCEL:
                setState(0);
                break;
            case MotionEvent.ACTION_UP:
                setState(0);

                // The raw screen coordinates are tested first against the view's on-screen
                // rectangle.
                if (isInside(this, (int) event.getRawX(), (int) event.getRawY())) {
                    performClick();
                } else  {

                    // 屏幕坐标不在范围内时, 再用 View 内的坐标判断一次
                    int eventX = (int) event.getX();
                    // Local coordinates count as inside when x is from 0 to the measured width and
                    // y is from 0 to the measured height. Only then is the click performed.
                    int eventY = (int) event.getY();
                    if (eventX < 0 || eventX > getMeasuredWidth() || eventY < 0 || eventY > getMeasuredHeight()) {
                    } else {
                        performClick();
                    }
                }

                break;
        }

        return true;
    }

    /**
     * 判断屏幕上的某点是否在view里面
     */
    public boolean isInside(View v, int x, int y) {
        // Bounds are inclusive. A view at (100, 300) measuring 200 x 80 accepts x from 100 to 300
        // and y from 300 to 380.
        if (v == null) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + v.getMeasuredWidth();
        int bottom = top + v.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left && x <= right;
    }

    /**
     * 是否可交互(非禁用且非加载中)
     */
    public boolean isInteractive() {
        // Only the normal and pressed states take touches.
        return !(state == 3 || state == 2);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // There is no range check, and values other than 0 to 3 draw only the outline. The
        // invalidate triggers a redraw, which also starts or stops the loading spin.
        this.state = state;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // This only redraws, so the size from onMeasure stays until something requests a new
        // layout.
        invalidate();
    }

    public void setText(@StringRes int resId) {
        // String.valueOf turns the resource text into a plain string, dropping any styling.
        this.text = String.valueOf(getContext().getResources().getText(resId));
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        // The color and size setters do not invalidate, so changes show at the next redraw.
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }


    /**
     * Like the other background setters, this takes effect at the next redraw.
     */
    public void setPressedBackgroundColor(int pressedBackgroundColor) {
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    public void setGradientPressedBackgroundColor(int gradientPressedBackgroundColor) {
        this.gradientPressedBackgroundColor = gradientPressedBackgroundColor;
    }

    public void setDisabledBackground(int disabledBackground) {
        this.disabledBackground = disabledBackground;
        // Decodes at once, and the new bitmap is used the next time state 3 is drawn.
        disabledBitmap = BitmapFactory.decodeResource(getResources(), disabledBackground);
    }

    public void setDisabledBackgroundColor(int disabledBackgroundColor) {
        this.disabledBackgroundColor = disabledBackgroundColor;
    }

    public void setGradient_disabledBackgroundColor(int gradient_disabledBackgroundColor) {
        this.gradientDisabledBackgroundColor = gradient_disabledBackgroundColor;
    }
}
