/*
 * ViewPager that forwards every scroll callback to a list of PageTransformerSets, passing the page
 * position and offset. When scrolling goes idle, it resets each set: every page gets offset 0,
 * then each page before the current item gets offset 1, so pages already passed show their fully
 * scrolled state. Both constructors install this reset listener.
 */
package com.ralrotia.ui.dmviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;

public class SCViewPager extends ViewPager {

    private ArrayList<PageTransformerSet> pageTransformerSets = new ArrayList<>();

    public SCViewPager(Context context) {
        super(context);

        setupPageListener();
    }

    public SCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupPageListener();
    }

    private void setupPageListener() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // 重置
                if (state == SCROLL_STATE_IDLE) {
                    // Counts from getChildCount() down to 0 inclusive, so with 3 children the
                    // indexes 3, 2, 1 and 0 are reset; a set with nothing registered for an index
                    // does nothing.
                    for (int i = getChildCount(); i >= 0; i--) {
                        for (int j = 0; j < pageTransformerSets.size(); j++) {
                            pageTransformerSets.get(j).transform(i, 0);
                        }
                    }

                    // Example: with current item 2, pages 0 and 1 move from the reset value 0 to
                    // offset 1, while page 2 and later pages stay at 0.
                    for (int i = 0; i < getCurrentItem(); i++) {
                        for (int j = 0; j < pageTransformerSets.size(); j++) {
                            pageTransformerSets.get(j).transform(i, 1.f);
                        }
                    }
                }

            }
        });
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // The super call comes first, so ViewPager does its own scroll handling before the sets
        // react.
        super.onPageScrolled(position, offset, offsetPixels);

        for (int i = 0; i < pageTransformerSets.size(); i++) {
            pageTransformerSets.get(i).transform(position, offset);
        }
    }
}
