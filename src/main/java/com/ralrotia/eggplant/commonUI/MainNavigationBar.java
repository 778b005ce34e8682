package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

/**
 * Swaps the superclass title for a custom bold TextView and clears the right button.
 */
public class MainNavigationBar extends NavigationBar {

    private TextView titleView;

    public MainNavigationBar(Context context) {
        this(context, null);
    }

    public MainNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflated without a parent, so the layout params are supplied to setTitleView instead.
        View titleView = LayoutInflater.from(context).inflate(R.layout.layout_main_nav_bar_title_view, null);
        this.titleView = titleView.findViewById(R.id.main_nav_bar_title);
        this.titleView.getPaint().setFakeBoldText(true);

        setTitleView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Copies the text already held by the superclass title. The custom view is assigned by
        // now, so the override below writes to it.
        setTitle(titleTextView.getText().toString());
        setRightButton(null, null);
    }

    @Override
    public NavigationBar setTitle(String title) {
        // may be called by the superclass constructor before the custom title view exists
        if (titleView != null) {
            titleView.setText(title);
            return this;
        }
        // Reached only before the custom view exists, during superclass construction.
        return super.setTitle(title);
    }
}
