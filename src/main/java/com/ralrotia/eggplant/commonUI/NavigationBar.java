/*
 * A RelativeLayout title bar inflated from layout_navigation_bar, holding a spacer sized to the
 * status bar height, back, left and right buttons, and a title text. The constructor wires the
 * child views and applies the title, colour and size from XML attributes. Afterwards callers
 * configure it through chained setters that return the bar itself, or through click setters that
 * return the button they touched. Setting a click listener also makes that button visible, and the
 * title and right slots can take custom views.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;

public class NavigationBar extends RelativeLayout {

    /**
     * Spacer at the top whose height the constructor forces to the status bar height.
     */
    private View statusBarView;

    private int statusBarHeight;
    private LinearLayout leftView;
    private LinearLayout rightView;
    private LinearLayout titleView;

    private UIButton backButton;
    private UIButton leftButton;
    private UIButton rightButton;
    protected TextView titleTextView;


    public NavigationBar(Context context) {
        this(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_navigation_bar, this);

        statusBarView = findViewById(R.id.nav_bar_status_view);
        statusBarHeight = ScreenUtils.getStatusBarHeight(context);
        // The cast requires the spacer's parent in the layout to be a LinearLayout; any other
        // parent type throws ClassCastException here.
        LinearLayout.LayoutParams statusLP = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
        statusLP.height = statusBarHeight;
        statusBarView.setLayoutParams(statusLP);

        leftView = findViewById(R.id.nav_bar_left_view);
        rightView = findViewById(R.id.nav_bar_right_view);
        titleView = findViewById(R.id.nav_bar_title_view);

        backButton = findViewById(R.id.nav_bar_back_btn);
        leftButton = findViewById(R.id.nav_bar_left_btn);
        rightButton = findViewById(R.id.nav_bar_right_btn);

        titleTextView = findViewById(R.id.nav_bar_title);

        Resources.Theme theme = context.getTheme();
        // Attribute indices follow R.styleable.NavigationBar: 0 title, 1 colour (default black), 2
        // size (default 16dp in pixels).
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.NavigationBar, defStyleAttr, 0);
        // getString gives null when no title attribute is set, which leaves the title empty.
        setTitle(ta.getString(0));
        setTitleColor(ta.getColor(1, Color.BLACK));
        // getDimension already returns pixels, matching the COMPLEX_UNIT_PX used by setTitleSize.
        setTitleSize(ta.getDimension(2, DensityUtils.dpToPx(context, 16.0F)));

        ta.recycle();
    }

    public NavigationBar setTitle(String title) {
        titleTextView.setText(title);
        return this;
    }


    public NavigationBar setTitleColor(@ColorInt int color) {
        titleTextView.setTextColor(color);
        return this;
    }


    /**
     * The size is taken in pixels, not sp, so callers pass converted values, e.g.
     * DensityUtils.dpToPx(context, 18f).
     */
    public NavigationBar setTitleSize(float size) {
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return this;
    }

    /**
     * Returns the button rather than the bar, so callers can style it further.
     */
    public UIButton setOnBackClickListener(OnClickListener listener) {
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(listener);
        return backButton;
    }

    public UIButton setOnLeftClickListener(OnClickListener listener) {
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(listener);
        return leftButton;
    }


    /**
     * Unlike setRightButton, a null listener here still shows the button.
     */
    public UIButton setOnRightClickListener(OnClickListener listener) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(listener);
        return rightButton;
    }


    /**
     * Puts a custom view in the title's place.
     */
    public NavigationBar setTitleView(View view, LinearLayout.LayoutParams params) {
        // Clears the slot first, so repeated calls replace the earlier view instead of stacking
        // views.
        titleView.removeAllViews();
        titleView.addView(view, params);
        return this;
    }

    /**
     * Sets the right button's text and listener; a null listener hides it.
     */
    public NavigationBar setRightButton(String text, OnClickListener listener) {
        rightButton.setText(text);
        rightButton.setOnClickListener(listener);
        rightButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * 设置右边按钮位置的自定义视图
     */
    public NavigationBar setRightView(View view, LinearLayout.LayoutParams params) {
        // Clears rightView first, so repeated calls replace the earlier custom view.
        rightView.removeAllViews();
        rightView.addView(view, params);
        return this;
    }


}
