/*
 * Draws a centered row of small round dots that marks which banner page is showing: addDot appends
 * one, selectDot recolors all of them and clearDots empties the row. The dots list mirrors the
 * child views in order, so selectDot can reach each dot by page index.
 */
package com.ralrotia.eggplant.banner;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.ralrotia.ui.UIView;
import com.ralrotia.ui.base.DensityUtils;

import java.util.ArrayList;

public class BannerIndicatorView extends LinearLayout {

    private ArrayList<UIView> dots;

    public BannerIndicatorView(Context context) {
        this(context, null);
    }

    public BannerIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        int marginPx = DensityUtils.dpToPx(context, 4f);
        setPadding(marginPx, marginPx, marginPx, marginPx);
        dots = new ArrayList<>();
    }

    public void addDot(boolean selected) {
        UIView dot = createDot();
        setDotActive(dot, selected);
        addView(dot);
        dots.add(dot);
    }

    public void clearDots() {
        removeAllViews();
        dots.clear();
    }

    /**
     * Only the dot at index turns white, and an index outside the list leaves every dot inactive.
     */
    public void selectDot(int index) {
        int n = dots.size();
        for (int i=0; i<n; i++) {
            boolean selected = (i == index);
            UIView dot = dots.get(i);
            setDotActive(dot, selected);
        }
    }

    private void setDotActive(UIView dot, boolean active) {
        if (active) {
            dot.setBackgroundColor(Color.WHITE);
        }
        else {
            // This is white with an alpha prefix, so inactive dots show as a faint white.
            dot.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        }
    }

    public UIView createDot() {
        UIView view = new UIView(getContext());

        // Each dot is 6 dp square with 4 dp on its left and right, so neighbouring dots sit 8 dp
        // apart; the radius is passed as the full size.
        int size = DensityUtils.dpToPx(getContext(), 6f);
        int margin = DensityUtils.dpToPx(getContext(), 4f);
        view.setRadius(size);

        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(params);

        return view;
    }
}
