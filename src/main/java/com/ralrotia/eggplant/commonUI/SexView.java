/*
 * Draws a pill-shaped badge: a rounded background whose color depends on sex, an optional sex
 * icon, and a line of text after it. Attributes set the text, text style, icon size and sex, and
 * setUserInfo fills the text with the user's age and location and picks the sex. onMeasure sizes
 * the content from the text and icon and stores the content insets. onSizeChanged then sets the
 * background bounds, corner radius and text baseline, and onDraw relies on those stored values, so
 * changes that affect size go through requestLayout.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.utils.AppUtils;
import com.ralrotia.ui.base.DisplayUtils;
import com.google.common.base.Strings;

public class SexView extends View {

    private Paint textPaint;
    private GradientDrawable backgroundDrawable;
    private Drawable iconDrawable;

    private int gapWidth;
    private int contentLeft;
    private int contentRight;
    private int contentTop;
    private int contentBottom;

    private String text; //性别后面的文字
    private boolean imageExist; //显示性别图标
    private boolean male;
    private int iconWidth;
    private int iconHeight;
    private float textBaseline;

    public SexView(Context context) {
        this(context, null);
    }

    public SexView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SexView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SexView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SexView, defStyleAttr, defStyleRes);

        text = typedArray.getString(R.styleable.SexView_text);

        // A missing text attribute becomes empty, because measuring calls text.length().
        if (text == null) {
            text = "";
        }
        imageExist = typedArray.getBoolean(R.styleable.SexView_imageExist, true);

        // An icon size of 0 means unset, and updateIcon then falls back to the drawable's own
        // size.
        iconWidth = (int) typedArray.getDimension(R.styleable.SexView_iconWidth, 0);
        iconHeight = (int) typedArray.getDimension(R.styleable.SexView_iconHeight, 0);
        // Sex attribute 0 means male; any other value means female.
        male = typedArray.getInteger(R.styleable.SexView_sex, 0) == 0;
        float textSize = typedArray.getDimension(R.styleable.SexView_textSize, spToPx(10));
        int textColor = typedArray.getColor(R.styleable.SexView_textColor, 0xFFFFFFFF);

        typedArray.recycle();

        // Runs after the attributes are read because it depends on male and on the icon size
        // fields.
        updateIcon();

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int expectedHeight = 0;
        int expectedWidth = 0;

        //设置 height
        switch (heightMode) {
            case MeasureSpec.AT_MOST: {
                // Content height is the taller of the text and the icon (when shown), limited to
                // the parent's maximum. Under EXACTLY the given size is kept as the content
                // height, and resolveSize trims off the insets that are added below.
                expectedHeight = getTextHeight();
                if (imageExist) {
                    expectedHeight = Math.max(expectedHeight, iconHeight);
                }
                height = Math.min(expectedHeight, height);
                break;
            }
            case MeasureSpec.UNSPECIFIED:
                expectedHeight = getTextHeight();
                if (imageExist) {
                    expectedHeight = Math.max(expectedHeight, iconHeight);
                }
                height = expectedHeight;
                break;
            case MeasureSpec.EXACTLY:
                break;
            default:
                height = 0;
                break;
        }

        //宽度
        switch (widthMode) {
            case MeasureSpec.AT_MOST: {
                // Content width is the text width plus the icon width when the icon is shown: text
                // of 40 px and an icon of 12 px give 52, before insets.
                expectedWidth = getTextWidth();
                if (imageExist) {
                    expectedWidth += iconWidth;
                }
                width = Math.min(expectedWidth, width);
                break;
            }
            case MeasureSpec.UNSPECIFIED:
                expectedWidth = getTextWidth();
                if (imageExist) {
                    expectedWidth += iconWidth;
                }
                width = expectedWidth;
                break;
            case MeasureSpec.EXACTLY:
                break;
            default:
                width = 0;
                break;
        }

        // Fixed insets are added on top of padding and content: 3.5 dp left, 4 dp right, 2.5 dp
        // top and bottom. The 0.5 dp gap is added even when the icon is hidden. The result is then
        // held to an exact or at-most size that the parent gives.
        gapWidth = DisplayUtils.dpToPx(getContext(), 0.5f);
        contentLeft = getPaddingLeft() + DisplayUtils.dpToPx(getContext(), 3.5f);
        contentRight = getPaddingRight() + DisplayUtils.dpToPx(getContext(), 4);
        contentTop = getPaddingTop() + DisplayUtils.dpToPx(getContext(), 2.5f);
        contentBottom = getPaddingBottom() + DisplayUtils.dpToPx(getContext(), 2.5f);

        //设置最终尺寸
        setMeasuredDimension(resolveSize(gapWidth + contentLeft + width + contentRight, widthMeasureSpec),
                resolveSize(contentTop + height + contentBottom, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBackground();

        // Corner radius is half the shorter side, so the ends are fully round: a 60×20 view gets
        // radius 10.
        backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
        backgroundDrawable.setCornerRadius(Math.min(getHeight(), getWidth()) / 2f);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Centers the font's full top-to-bottom box vertically; top is negative, so bottom − top
        // is the box height. With h 40, top −20 and bottom 5, the baseline is (40 + 25) / 2 − 5 =
        // 27.5, which places the box from 7.5 to 32.5, centered on 20.
        textBaseline = (h + fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        backgroundDrawable.draw(canvas);

        // The icon is centered vertically at the left inset, and the text starts after the icon
        // plus the gap.
        if (imageExist) {
            //绘制图片
            iconDrawable.setBounds(
                    contentLeft,
                    (getHeight() - iconHeight) / 2,
                    contentLeft + iconWidth,
                    (getHeight() + iconHeight) / 2);
            iconDrawable.draw(canvas);

            //绘制文字
            //适合居中
            canvas.drawText(
                    text, //文字
                    contentLeft + iconWidth + gapWidth,
                    textBaseline,
                    textPaint);
        } else {
            //绘制文字
            //适合居中
            canvas.drawText(
                    text, //文字
                    contentLeft,
                    textBaseline,
                    textPaint);
        }
    }

    private void updateBackground() {
        // Created lazily because either onSizeChanged or setSex may be the first caller.
        if (backgroundDrawable == null) {
            backgroundDrawable = new GradientDrawable();
        }

        if (male) {
            //#4DD2E9
            backgroundDrawable.setColor(Color.parseColor("#4DD2E9"));
        } else {
            //#FF9AAE
            backgroundDrawable.setColor(Color.parseColor("#FF9AAE"));
        }
    }

    private void updateIcon() {
        if (male) {
            iconDrawable = getContext().getDrawable(R.drawable.ic_icon_male);
        } else {
            iconDrawable = getContext().getDrawable(R.drawable.ic_icon_female);
        }

        // Once filled from the first drawable, these sizes are kept, so a later icon swap does not
        // read the new drawable's size.
        if (iconHeight == 0) {
            iconHeight = iconDrawable.getIntrinsicHeight();
        }

        if (iconWidth == 0) {
            iconWidth = iconDrawable.getIntrinsicWidth();
        }

    }

    /**
     * 设置文字颜色。
     *
     * @param color 颜色。
     */
    public void setTextColor(int color) {
        // A color change does not affect the size, so a redraw is enough.
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * 设置文字大小。以sp为单位。
     *
     * @param sp sp。
     */
    public void setTextSize(float sp) {
        // Text size changes the measured text, so layout is requested instead of just a redraw.
        textPaint.setTextSize(spToPx(sp));
        requestLayout();
    }

    /**
     * 设置文字内容。
     *
     * @param text 文字。
     */
    public void setText(String text) {
        // Must not be null, because measuring calls text.length().
        this.text = text;
        requestLayout();
    }

    /**
     * 设置是否显示性别图标。
     *
     * @param exist 布尔值。
     */
    public void setImageExist(boolean exist) {
        this.imageExist = exist;
        // Layout is requested because the measured width and height include the icon only when it
        // is shown.
        updateIcon();
        requestLayout();
    }

    /**
     * 设置性别。
     *
     * @param male true：男性。
     */
    public void setSex(boolean male) {
        // Returns early when the sex is unchanged, which skips the drawable reload.
        if (male == this.male) {
            return;
        }
        this.male = male;

        updateBackground();
        updateIcon();

        // Only a redraw is needed: the icon size fields stay as they are, so the measured size
        // does not change.
        invalidate();
    }

    /**
     * 设置显示文字和相应性别的UI风格。
     *
     * @param user info对象。
     */
    public void setUserInfo(UserInfo user) {

        StringBuilder sb = new StringBuilder();
        // The text is the age, followed by " · " and the location text when there is one.
        sb.append(String.format("%d", user.getAge()));

        if (!Strings.isNullOrEmpty(AppUtils.getLocationText(user))) {
            sb.append(" · ");
            sb.append(AppUtils.getLocationText(user));
        }

        // setText requests layout for the new text, and setSex then updates the colors and icon.
        setText(sb.toString());

        // gender 1 is female, everything else is shown as male
        setSex(user.gender != 1);
    }

    //=============================== tool function ================================

    //spToPx
    private float spToPx(float sp) {
        // Scales by the display's scaled density, which follows the user's font-size setting.
        return getContext().getResources().getDisplayMetrics().scaledDensity * sp + 0.5f;
    }

    private int getTextHeight() {
        int textHeight = 0;

        if (text.length() == 0) {
            return textHeight;
        }

        Rect textBoundRect = new Rect();
        // getTextBounds gives the tight box of the actual glyphs, so the height depends on the
        // characters: text without descenders measures shorter.
        textPaint.getTextBounds(text, 0, text.length(), textBoundRect);

        textHeight = textBoundRect.bottom - textBoundRect.top;
        return textHeight;
    }

    private int getTextWidth() {
        // The advance width of the text, truncated to whole pixels.
        return (int) textPaint.measureText(text);
    }
}
