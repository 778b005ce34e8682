/*
 * Draws a tab-bar item as an icon with a caption under it, showing a different bitmap and text
 * colour for each of three states, plus an optional dot next to the icon. The state first comes
 * from an XML attribute and afterwards changes through setState or touch. onDraw picks the bitmap
 * and colour that match the state and lays them out inside a block sized by the fields set in
 * initAttributes. Releasing a touch inside an item in the normal state selects it and then fires
 * its click. The dot is shown only in the normal state, and its setters let callers place and
 * colour it.
 */
package com.ralrotia.ui.tabbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.ralrotia.ui.UIView;
import com.ralrotia.ui.R;
import com.ralrotia.ui.base.DensityUtils;

public class UITabBarItem extends UIView {
    private String text;
    private int textColor;
    private int focusTextColor;
    private int disabledTextColor;
    /**
     * Holds one of STATE_normal, STATE_select or STATE_disable. Any other value makes onDraw draw
     * nothing and still counts as active for touches.
     */
    private int state;

    private Bitmap image;
    private Bitmap focusImage;
    private Bitmap disabledImage;
    private float textSize;

    private final int STATE_normal = 0;
    private final int STATE_select = 1;
    private final int STATE_disable= 2;
    private int itemWidth;
    private int itemHeight;

    private int textTopPadding;     //文字与图片间距
    private int textBottomPadding;  //文字区域高度

    /* 小红点 */
    private int redDotRadius = 20;      // 半径
    private int redDotColor = Color.RED;// 颜色
    private int redDotGravity = Gravity.RIGHT;  // 位置
    private boolean showRedDot = false;         // 是否显示

    public UITabBarItem(Context context) {
        this(context, null);
    }

    public UITabBarItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UITabBarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.UITabBarItem, defStyle, 0);

        text = a.getString(R.styleable.UITabBarItem_ui_text);
        textColor = a.getColor(R.styleable.UITabBarItem_ui_textColor, Color.LTGRAY);
        focusTextColor = a.getColor(R.styleable.UITabBarItem_ui_focusTextColor, Color.BLACK);
        disabledTextColor = a.getColor(R.styleable.UITabBarItem_ui_disabledTextColor, Color.DKGRAY);
        // The XML default of 0 starts the item in the normal state.
        state = a.getInt(R.styleable.UITabBarItem_ui_item_state, 0);

        int resId = a.getResourceId(R.styleable.UITabBarItem_ui_image, -1);
        image = BitmapFactory.decodeResource(getResources(),resId);
        resId = a.getResourceId(R.styleable.UITabBarItem_ui_focusImage, -1);
        focusImage = BitmapFactory.decodeResource(getResources(),resId);
        resId = a.getResourceId(R.styleable.UITabBarItem_ui_disabledImage, -1);
        disabledImage = BitmapFactory.decodeResource(getResources(),resId);
        a.recycle();

        textSize = DensityUtils.dpToPxInt(getContext(), 10.0F);

        // The icon is a square 24dp on each side, with a 2dp gap and a 10dp caption strip below
        // it.
        itemHeight = itemWidth = DensityUtils.dpToPxInt(getContext(),24.0F);
        textTopPadding = DensityUtils.dpToPxInt(getContext(),2.0F);
        textBottomPadding = DensityUtils.dpToPxInt(getContext(),10.0F);

        setLayerType(LAYER_TYPE_SOFTWARE, null); // 关闭硬件加速
    }


    // 设置小红点半径
    public void setRadius(int radius){
        this.redDotRadius = radius;
    }
    // 设置红点颜色
    public void setRedDotColor(int redDotColor) {
        this.redDotColor = redDotColor;
    }
    // 设置位置
    public void setGravity(int gravity){
        this.redDotGravity = gravity;
    }
    // 设置页面是否显示小红点
    public void setShowRedDot(boolean showRedDot) {
        this.showRedDot = showRedDot;
        invalidate();
    }
    // 判断是否显示
    public boolean isShowRedDot() {
        return showRedDot;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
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
        // For example, at density 2 the minimum height is 48 + 4 + 20 = 72px, and any larger
        // available height is used as given.
        int minH = itemHeight + textTopPadding + textBottomPadding;
        // Measure Height
        if (heightSize < minH) {
            h = minH;
        } else {
            h = heightSize;
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the icon horizontally, but vertically it places the block at 30% of the spare
        // height rather than the middle.
        float l = (canvas.getWidth() - itemWidth) * 0.5f;
        // For example, with a canvas 200px high and the 72px block, t = 128 × 0.3 = 38.4, so the
        // icon spans 38.4 to 86.4 and the caption strip starts at 90.
        float t = (canvas.getHeight() - itemHeight - textTopPadding - textBottomPadding ) * 0.3f;
        RectF drawRectF = new RectF(l,t,l + itemWidth,t + itemHeight);
        // The caption strip spans the full canvas width, so drawText lays the caption out inside
        // it.
        Rect textRect = new Rect(0,(int)(t + itemHeight + textTopPadding),canvas.getWidth(),
                (int)(t + itemHeight + textTopPadding + textBottomPadding));

        switch (state){
            case STATE_normal:{
                if(image!= null){
                    UIView.drawBitmap(canvas,image,-1, 1,drawRectF,0.0F);
                }
                if( text != null){
                    drawText(canvas,text,textColor,textSize,false,textRect);
                }
                // Only the normal state draws the dot, so selecting or disabling an item hides it
                // even while showRedDot is true.
                if (showRedDot){
                    drawRedDot(canvas,drawRectF);
                }
            }break;
            case STATE_select:{
                if(focusImage!= null){
                    UIView.drawBitmap(canvas,focusImage,-1, 1,drawRectF,0.0F);
                }
                if( text != null){
                    drawText(canvas,text,focusTextColor,textSize,true,textRect);
                }
            }break;
            case STATE_disable:{
                if(disabledImage!= null){
                    UIView.drawBitmap(canvas,disabledImage,-1, 1,drawRectF,0.0F);
                }
                if( text != null){
                    drawText(canvas,text,disabledTextColor,textSize,false,textRect);
                }
            }break;
        }
    }


    private void drawRedDot(Canvas canvas,RectF rectF){
        /* 获取图标坐标 */
        float l,t;
        l = rectF.right;
        t = rectF.top;
        // Starts from the icon's top-right corner. LEFT moves the box back by one radius and RIGHT
        // moves it out by one radius, while other gravities leave it at the corner.
        if ((redDotGravity & Gravity.LEFT) == Gravity.LEFT){
            l -= redDotRadius;
        }else if ((redDotGravity & Gravity.RIGHT) == Gravity.RIGHT){
            l += redDotRadius;
        }
        if ((redDotGravity & Gravity.TOP) == Gravity.TOP){
            t -= redDotRadius;
        }else if ((redDotGravity & Gravity.BOTTOM) == Gravity.BOTTOM){
            t += redDotRadius;
        }
        // The box is redDotRadius wide and high. With the default RIGHT, radius 20, and an icon
        // with right 100 and top 10, it spans x 120 to 140 and y 10 to 30.
        RectF redDotRectF = new RectF();
        redDotRectF.left = l;
        redDotRectF.top = t;
        redDotRectF.right = l + redDotRadius;
        redDotRectF.bottom = t + redDotRadius;
        UIView.drawRoundRect(canvas,redDotRectF,redDotColor,redDotColor,redDotRadius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A selected or disabled item swallows touches unchanged, so tapping an already selected
        // item does nothing.
        if(!isActive()){
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                setState(0);
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isTouchInside(this, (int) event.getRawX(), (int) event.getRawY())) {
                    // The state changes before performClick, so a click listener already sees the
                    // item as selected.
                    setState(1);
                    performClick();
                }else {
                    setState(0);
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
        int l = location[0];
        int t = location[1];
        int r = (l+v.getMeasuredWidth());
        int b = (t+v.getMeasuredHeight());
        // Raw screen coordinates are checked against the view's on-screen rectangle, with all four
        // edges inclusive.
        return ((y >= t&&y <= b) && x >= l && x<= r);
    }

    private boolean isActive(){
        // Only a state other than select and disable accepts touches.
        return state != STATE_disable && state != STATE_select;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        // Redraws so that the bitmap and text colour for the new state appear.
        invalidate();
    }
}
