/*
 * A row of page dots for the gift panel. The caller adds one dot per page with addDot, marks the
 * current page with selectDot and empties the row with clearDots. The dots list mirrors the
 * children added to the inflated container, so an index passed to selectDot follows the order of
 * the addDot calls.
 */
package com.ralrotia.eggplant.room.gift;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.UIView;
import com.ralrotia.ui.base.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class GiftPageIndicatorView extends LinearLayout {
    /** view */
    private LinearLayout container;
    /**
     * Kept in step with container's children; clearDots empties both.
     */
    private List<UIView> dots;

    public GiftPageIndicatorView(Context context) {
        this(context, null);
    }

    public GiftPageIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftPageIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_room_panel_gift_page_indicator, this);
        container = findViewById(R.id.layout_room_panel_gift_page_indicator);
        dots = new ArrayList<>();
    }

    public void addDot(boolean selected) {
        UIView v = createDot();
        updateDotColor(v, selected);
        container.addView(v);
        dots.add(v);
    }

    public void clearDots() {
        dots.clear();
        container.removeAllViews();
    }

    private void updateDotColor(UIView v, boolean selected) {
        if (selected) {
            v.setBackgroundColor(Color.WHITE);

        } else {
            // Unselected dots are drawn in translucent white against the selected solid white.
            v.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        }
    }

    /**
     * An index outside 0..size-1 leaves every dot unselected.
     */
    public void selectDot(int index) {
        for (int i = 0, size = dots.size(); i < size; ++i) {
            updateDotColor(dots.get(i), index == i);
        }
    }

    public UIView createDot() {
        UIView v = new UIView(getContext());

        // size
        int iSize = DensityUtils.dp2px(getContext(), 6);
        int iMargin = DensityUtils.dp2px(getContext(), 4);

        // style
        v.setRadius(iSize);

        // add to layout
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iSize, iSize);
        // 4dp on each side puts 8dp between neighbouring dots.
        params.setMargins(iMargin, 0, iMargin, 0);
        v.setLayoutParams(params);

        return v;
    }
}
