/*
 * Row of dot image views, one per page, where the selected dot shows one drawable and every other
 * dot shows another. setNumberOfPage builds the dots and then selects the first one.
 * setSelectedPage repaints every dot, so it relies on the dot list that setNumberOfPage builds.
 */
package com.ralrotia.ui.dmviewpager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class DotsView extends LinearLayout {

    /**
     * Filled by setNumberOfPage; setSelectedPage reads it from index 0 to pageCount - 1.
     */
    private List<ImageView> dotViews;
    private int pageCount = 0;
    private int selectedDrawableId;
    private int unselectedDrawableId;

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberOfPage(int pageCount) {
        this.pageCount = pageCount;
        // 重置视图
        dotViews = new ArrayList<>();
        for (int i = 0; i < this.pageCount; ++i) {
            ImageView imageView = new ImageView(this.getContext());
            imageView.setImageDrawable(this.getResources().getDrawable(unselectedDrawableId));
            this.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.dotViews.add(imageView);
        }

        // A new row starts with the first dot highlighted.
        setSelectedPage(0);
    }

    public void setSelectedPage(int index) {
        Resources resource = this.getResources();
        for (int i = 0; i < pageCount; ++i) {
            // An index outside 0..pageCount-1 leaves every dot unselected; for example, with 3
            // dots, index 3 paints all three with the unselected drawable.
            Drawable selectedDrawable = resource.getDrawable(i == index ? selectedDrawableId : unselectedDrawableId);
            ImageView child = dotViews.get(i);
            child.setImageDrawable(selectedDrawable);
        }
    }
}
