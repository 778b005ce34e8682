/*
 * A text field that paints its own rounded, optionally gradient background and border beneath the
 * text, with helpers that focus the field and show or hide the soft keyboard. Attributes are read
 * once in the constructors. onMeasure passes the text size, border width and offset to
 * UIView.measureWithBorder, and onDraw draws the background and border through UIView helpers
 * before the normal text drawing.
 */
package com.ralrotia.ui.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralrotia.ui.R;
import com.ralrotia.ui.UIView;

public class UIEditText extends EditText {

    private int backgroundColor;
    private int gradientColor;//渐变色的另一个颜色
    private int borderColor;
    //圆角半径
    private float cornerRadius;
    protected int contentMode;
    //边框线条宽度
    private float borderWidth;
    //边框与背景的空隙
    private float borderOffset;

    public UIEditText(Context context) {
        this(context, null);
    }

    public UIEditText(Context context, AttributeSet attrs) {
        // Calls the two-argument super, so the platform's default edit text style still applies,
        // while initAttributes gets style 0.
        super(context, attrs);
        initAttributes(context, attrs,0);
    }

    public UIEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context,attrs,defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr){
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.UIEditText, defStyleAttr, 0);

        // The radius falls back to the ui_theme_round dimension; border width and offset default
        // to 0.
        cornerRadius = a.getDimension(R.styleable.UIEditText_ui_radius, getResources().getDimension(R.dimen.ui_theme_round));
        borderWidth = a.getDimension(R.styleable.UIEditText_ui_borderWidth,0);
        borderOffset = a.getDimension(R.styleable.UIEditText_ui_borderOffset,0);

        borderColor = a.getColor(R.styleable.UIEditText_ui_borderColor,0);
        backgroundColor = a.getColor(R.styleable.UIEditText_ui_backgroundColor,0);
        // Defaults to backgroundColor, so a missing gradient colour gives a flat fill.
        gradientColor = a.getColor(R.styleable.UIEditText_ui_gradient_backgroundColor,backgroundColor);
        contentMode = a.getInt(R.styleable.UIEditText_ui_contentMode, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the text first, then passes each measured side with the border width and offset
        // to UIView.measureWithBorder.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int w = UIView.measureWithBorder(getMeasuredWidth(), borderWidth, borderOffset);
        final int h = UIView.measureWithBorder(getMeasuredHeight(), borderWidth, borderOffset);
        setMeasuredDimension(w,h);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        RectF rectF = UIView.getContentRect(canvas, borderWidth, borderOffset);

        // Background and border go first so that the text from super.onDraw is painted on top.
        UIView.drawBackground(canvas,rectF, backgroundColor, gradientColor, cornerRadius);

        UIView.drawBorder(canvas,cornerRadius, borderWidth, borderOffset, borderColor);

        super.onDraw(canvas);
    }

    /**
     * Super is not called, so no drawable is set on the view; a ColorDrawable only supplies the
     * colour that onDraw paints, and any other drawable is ignored.
     */
    @Override
    public void setBackground(Drawable background) {
        if(background instanceof ColorDrawable){
            backgroundColor = ((ColorDrawable) background).getColor();
        }
    }

    /**
     * 设置文本输入框聚焦后同时弹出键盘
     */
    public void setTextAndShowKeyboard(String text){
        // A null text keeps the current content and only focuses the field.
        if (text != null){
            setText(text);
        }

        if (requestFocus()) {
            final InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // showSoftInput returns false when the keyboard isn't shown right away; one retry runs
            // 100 ms later with the same flag.
            if (!imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)) {
                // If the soft keyboard is not shown,
                // give it another go with a slight delay
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm.showSoftInput(UIEditText.this, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            }
        }
    }

    public void hideKeyboard(){
        // Focus is cleared first, then the keyboard is hidden using this view's window token.
        clearFocus();
        final InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(),0);
    }
}
