/*
 * Draws a rounded image tile with a centered text label below it, and lays a colored mask over
 * both according to an integer state. Measuring computes the label bounds that drawing reads, so
 * onMeasure must run before onDraw. Touches move the state between 0 and 1 and fire a click when
 * the finger lifts inside the view. States 2 and 3 ignore touches. Sizes are fixed in dp at
 * construction.
 */
package com.ralrotia.ui.tabbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrotia.ui.R;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.base.UIColors;

public class RoundTabBarItem extends View {
    private String text;
    private float textSize;
    private int textColor;
    /**
     * 0 draws no mask and 1 the pressed mask. 2 and 3 draw the selected and disabled masks and
     * also block touch handling. Any other value draws no mask.
     */
    private int state;
    private Paint textPaint;
    /**
     * Only measureText assigns this, from onMeasure, and both draw methods read its height.
     */
    private Rect textBounds;
    private Drawable imageDrawable;
    private Bitmap image;
    private int itemWidth;
    private int itemHeight;
    private int textSpacing;
    public RoundTabBarItem(Context context) {
        this(context,null);
    }

    public RoundTabBarItem(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public RoundTabBarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs,defStyle);
    }

    private void initAttributes(AttributeSet attrs, int defStyle){
        // Load attributes
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.RoundTabBarItem, defStyle, 0);

        text = a.getString(R.styleable.RoundTabBarItem_ui_text);
        // Falls back to icon_loading when the XML gives no image.
        int resId = a.getResourceId(R.styleable.RoundTabBarItem_ui_image,R.drawable.icon_loading);
        this.image = BitmapFactory.decodeResource(getResources(),resId);
        imageDrawable = createRoundedDrawable(image);
        a.recycle();

        textColor = UIColors.TAB_TEXT;
        textSize = DensityUtils.dpToPx(getContext(),9.0F);
        // Raw pixels. Neither measuring nor drawing reads padding.
        setPadding(20,20,20,20);
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        itemHeight = DensityUtils.dpToPxInt(getContext(),64.0F);
        // The image area is a square of 64dp.
        itemWidth = itemHeight;
        textSpacing = DensityUtils.dpToPxInt(getContext(),10.0F);
    }


    private void measureText(){
        // Measure text width and text height
        textBounds = new Rect();
        if (null != text) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        }
    }

    protected Drawable createRoundedDrawable(Bitmap bitmap){
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(),bitmap);
        // Corners are rounded by 12dp, converted to whole pixels.
        roundedBitmapDrawable.setCornerRadius(DensityUtils.dpToPxInt(getContext(),12.0F));
        roundedBitmapDrawable.setAntiAlias(true);
        return roundedBitmapDrawable;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawContent(canvas);
    }

    protected ShapeDrawable background;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored, and the size only acts as a floor. At density 2 an AT_MOST
        // width of 100px still measures 128px (64dp).
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Measure Width
        int w,h;
        int minW = itemWidth;
        if (widthSize < minW) {
            w = minW;
        } else {
            w = widthSize;
        }
        measureText();
        // Total height is image plus gap plus label. At density 2 with a 18px tall label: 128 + 20
        // + 18 = 166px.
        int minH = itemHeight + textSpacing + textBounds.height();
        // Measure Height
        if (heightSize < minH) {
            h = minH;
        } else {
            h = heightSize;
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In selected or disabled state, events are consumed without changing state or clicking.
        if(!isEnabledState()){
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                setState(1);
                break;
            }
            case MotionEvent.ACTION_UP: {
                setState(0);
                // Raw screen coordinates are compared against the view's on-screen rectangle, so a
                // finger dragged off the item before release gives no click.
                if (isTouchInside(this, (int) event.getRawX(), (int) event.getRawY())) {
                    performClick();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                setState(0);
                break;
            }
        }
        return true;
    }

    private boolean isTouchInside(View v, int x, int y) {
        if (v == null) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = (left+v.getMeasuredWidth());
        int bottom = (top+v.getMeasuredHeight());
        // Edges are inclusive, and the size used is the measured one, not the laid-out one.
        return ((y >= top&&y <= bottom) && x >= left && x<= right);
    }
    private boolean isEnabledState(){
        return state != 3&&state != 2;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // No range check. The mask chosen in drawContent depends on this value.
        this.state = state;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // The label height is part of the minimum height, so a relayout is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        invalidate();
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    /**
     * The canvas argument is not used. This runs once, lazily, from drawBackground.
     */
    protected void initBackground(Canvas canvas){
        RectShape roundRect = new RectShape();
        background  = new ShapeDrawable(roundRect);
    }
    protected void drawBackground(Canvas canvas){
        if(background == null){initBackground(canvas);}
        // Color 0 is fully transparent, so this shape paints nothing visible. Its bounds are the
        // area the state mask copies.
        background.getPaint().setColor(0);
        background.getPaint().setStyle(Paint.Style.FILL);
        int left = (getWidth() - itemWidth) / 2;
        // Centers the whole image-gap-label block vertically and the image width horizontally.
        int top = (getHeight() - itemHeight - textSpacing - textBounds.height()) / 2;
        background.setBounds(left, top, left + itemWidth, top + itemHeight + textSpacing + textBounds.height());
        background.draw(canvas);
    }

    protected void drawContent(Canvas canvas){
        int left = (getWidth() - itemWidth) / 2;
        int top = (getHeight() - itemHeight - textSpacing - textBounds.height()) / 2;

        if(imageDrawable != null) {
            imageDrawable.setBounds(left, top, left + itemWidth, top + itemHeight);
            imageDrawable.draw(canvas);
        }
        if(text != null){
            // textBounds.top is negative (above the baseline). With top -14 and bottom 4 the
            // offset is 5. This puts the glyphs' visual middle at the midpoint of the label band.
            int yOffset = -((textBounds.top+textBounds.bottom)/2);
            canvas.drawText(text, getWidth()/2, top+itemHeight+textSpacing+textBounds.height()/2 + yOffset, textPaint);
        }
        // The mask is drawn last so it covers image and label. It reuses the background's shape
        // and bounds, which drawBackground has set earlier in onDraw.
        ShapeDrawable bgDrawable = null;
        switch (state){
            case 1:{
                bgDrawable = new ShapeDrawable(background.getShape());
                bgDrawable.setBounds(background.getBounds());
                bgDrawable.getPaint().setColor(UIColors.MASK_PRESSED);
                break;
            }

            case 2:{
                bgDrawable = new ShapeDrawable(background.getShape());
                bgDrawable.setBounds(background.getBounds());
                bgDrawable.getPaint().setColor(UIColors.MASK_SELECTED);
                break;
            }
            case 3:{
                bgDrawable = new ShapeDrawable(background.getShape());
                bgDrawable.setBounds(background.getBounds());
                bgDrawable.getPaint().setColor(UIColors.MASK_DISABLED);
                break;
            }
        }
        if(bgDrawable != null)
            bgDrawable.draw(canvas);
    }

    /**
     * Rebuilds the rounded drawable from the new bitmap. No relayout is requested, since the image
     * size is fixed.
     */
    public void setImage(Bitmap image){
        this.image = image;
        imageDrawable = createRoundedDrawable(this.image);
        invalidate();
    }

    public Bitmap getImage() {
        return image;
    }
}
