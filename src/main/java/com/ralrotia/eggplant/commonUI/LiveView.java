/*
 * Builds a horizontal, centered row with a voice animation icon followed by a text label, on a
 * left-to-right gradient background. Attributes are read first because the sizes, text, color and
 * margin they store are used while the two children are created; startAnimation and stopAnimation
 * just forward to the icon.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.view.VoiceCoinView;

public class LiveView extends LinearLayout {
    private VoiceCoinView voiceCoinView;
    private TextView textView;
    private int iconWidth;
    private int iconHeight;
    private String text;
    private @ColorInt
    int textColor;
    private int textSize;
    private int textMargin;

    public LiveView(Context context) {
        this(context, null);
    }

    public LiveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        voiceCoinView = new VoiceCoinView(context);
        // When the icon size attributes are absent, the WRAP_CONTENT constant itself is stored as
        // the dimension, so the icon wraps its content.
        LayoutParams lp = new LayoutParams(iconWidth, iconHeight);
        addView(voiceCoinView, lp);

        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(textColor);
        // textSize is already in pixels from getDimensionPixelSize, and the PX unit keeps it from
        // being scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = textMargin;
        addView(textView, lp);

        // The two color resources run left to right behind the whole row, and 17 is passed as the
        // only corner radius value.
        CornerBackground.ofGradient(new int[]{R.color.colorF41A8A, R.color.colorFF4837}, GradientDrawable.Orientation.LEFT_RIGHT, new float[]{17}).applyTo(this);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LiveView);
        iconWidth = ta.getDimensionPixelSize(R.styleable.LiveView_iconWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconHeight = ta.getDimensionPixelSize(R.styleable.LiveView_iconHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
        // getString yields null when the text attribute is absent, which leaves the label empty.
        text = ta.getString(R.styleable.LiveView_text);
        textColor = ta.getColor(R.styleable.LiveView_textColor, Color.WHITE);
        // The 14 dp and 3 dp defaults are converted to pixels, so every size stored here is in
        // pixels.
        textSize = ta.getDimensionPixelSize(R.styleable.LiveView_textSize, DensityUtils.dpToPx(14));
        textMargin = ta.getDimensionPixelSize(R.styleable.LiveView_textMargin, DensityUtils.dpToPx(3));
        ta.recycle();
    }

    public void startAnimation() {
        voiceCoinView.startAnimation();
    }

    public void stopAnimation() {
        voiceCoinView.stopAnimation();
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
