/*
 * Hosts a support-library TabLayout inside this FrameLayout and fills it with custom tab views, so
 * the selected tab's text color, text size and indicator can be styled through XML attributes.
 * Attributes are read once at construction. Each addTab call inflates a tab view at the unselected
 * size and appends its title and view to parallel lists. A selection listener registered in init
 * restyles the tabs whenever one is chosen. setupWithViewPager adds a second listener that moves a
 * ViewPager to the chosen position and applies the same styling through a weak reference back to
 * this layout.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * TabLayout
 * 使用自定义的tab ui样式，文字颜色、文字大小以及指示器的颜色和尺寸可通过属性设置
 */

public class EMTabLayout extends FrameLayout {


    /**
     * Inflated from layout_em_tab_layout in init; the public tab operations below delegate to it.
     */
    private TabLayout tabLayout;

    /**
     * Filled only by addTab, one entry per tab, so index i matches tab position i.
     */
    private List<String> titles;
    private List<View> customViews;

    /**
     * Set by loadAttributes; colors are ARGB ints and the four sizes are in pixels.
     */
    private int indicatorColor;
    private int indicatorHeight;
    private int indicatorWidth;
    private int selectedTextColor;
    private int selectedTextSize;
    private int unselectedTextColor;
    private int unselectedTextSize;
    /**
     * A value of 1 selects MODE_FIXED; any other value, including the default 2, selects
     * MODE_SCROLLABLE.
     */
    private int tabMode;

    /**
     * Every constructor ends in init, so the styling fields and lists exist before any tab can be
     * added.
     */
    public EMTabLayout(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public EMTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EMTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public EMTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Inflates one tab item with no parent. The indicator is resized only when indicatorWidth is
     * positive, so with the default width of 0 it keeps the size from the layout file and
     * indicatorHeight is ignored. textSize is in pixels; addTab passes unselectedTextSize, so at
     * density 3 the default 14dp arrives as 42.
     */
    public static View createTabView(Context context, String title, int indicatorWidth,
                                     int indicatorHeight, int textSize) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_em_tablayout_tab_item, null);
        TextView textView = view.findViewById(R.id.tab_item_text);

        if (indicatorWidth > 0) {
            View indicator = view.findViewById(R.id.tab_item_indicator);
            ViewGroup.LayoutParams params = indicator.getLayoutParams();
            params.width = indicatorWidth;
            params.height = indicatorHeight;
            indicator.setLayoutParams(params);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(title);
        return view;
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Sizes are truncated to whole pixels.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EMTabLayout);
        indicatorColor = ta.getColor(R.styleable.EMTabLayout_indicatorColor, context.getResources().getColor(R.color.colorAccent));
        unselectedTextColor = ta.getColor(R.styleable.EMTabLayout_unselectedTextColor, context.getResources().getColor(R.color.black));
        selectedTextColor = ta.getColor(R.styleable.EMTabLayout_selectedTextColor, context.getResources().getColor(R.color.colorAccent));
        // Defaults are a 1dp indicator height, a 0 width that leaves the indicator size to the
        // layout file, and 14dp text for both states.
        indicatorHeight = (int) ta.getDimension(R.styleable.EMTabLayout_indicatorHeight, DensityUtils.dpToPx(context, 1.0F));
        indicatorWidth = (int) ta.getDimension(R.styleable.EMTabLayout_indicatorWidth, DensityUtils.dpToPx(context, 0.0F));
        unselectedTextSize = (int) ta.getDimension(R.styleable.EMTabLayout_unselectedTextSize, DensityUtils.dpToPx(context, 14.0F));
        selectedTextSize = (int) ta.getDimension(R.styleable.EMTabLayout_selectedTextSize, DensityUtils.dpToPx(context, 14.0F));
        tabMode = ta.getInt(R.styleable.EMTabLayout_tabMode, 2);
        // recycle releases the TypedArray, so it must come after the last read above.
        ta.recycle();
    }

    /**
     * The attributes must load first, because tabMode and the listener's colors and sizes come
     * from them.
     */
    private void init(Context context, AttributeSet attrs) {
        loadAttributes(context, attrs);
        titles = new ArrayList<>();
        customViews = new ArrayList<>();
        // Attached to this view, so the returned root is this layout itself and the inner
        // TabLayout is found through it.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_em_tab_layout, this, true);
        //----tab ui view -----
        tabLayout = rootView.findViewById(R.id.enhance_tab_view);

        tabLayout.setTabMode(tabMode == 1 ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Restyles every tab on each selection, not only the old and new ones. It returns
                // at the first tab without a custom view, so no tab after that one is restyled.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View customView = tabLayout.getTabAt(i).getCustomView();
                    if (customView == null) {
                        return;
                    }
                    TextView textView = customView.findViewById(R.id.tab_item_text);
                    View indicator = customView.findViewById(R.id.tab_item_indicator);

                    // The selected tab gets the selected color and size and a colored, visible
                    // indicator. Other tabs get the unselected values and an INVISIBLE indicator,
                    // which keeps its layout space, unlike GONE.
                    if (i == tab.getPosition()) {
                        textView.setTextColor(selectedTextColor);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);

                        indicator.setBackgroundColor(indicatorColor);
                        indicator.setVisibility(VISIBLE);
                    } else {
                        textView.setTextColor(unselectedTextColor);
                        indicator.setVisibility(INVISIBLE);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unselectedTextSize);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Returns the live list rather than a copy; ViewPagerSyncListener reads it to restyle the
     * tabs.
     */
    public List<View> getCustomViewList() {
        return customViews;
    }

    public void addOnTabSelectedListener(TabLayout.OnTabSelectedListener listener) {
        tabLayout.addOnTabSelectedListener(listener);
    }

    /**
     * Sync runs one way: selecting a tab sets the pager's current item, and nothing here listens
     * for pager swipes. A null pager is accepted, and the listener then only restyles.
     */
    public void setupWithViewPager(@Nullable ViewPager viewPager) {
        tabLayout.addOnTabSelectedListener(new ViewPagerSyncListener(viewPager, this));
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * The new tab starts in the unselected style until a selection event restyles it.
     */
    public void addTab(String title) {
        titles.add(title);
        View view = createTabView(getContext(), title, indicatorWidth, indicatorHeight, unselectedTextSize);
        customViews.add(view);
        tabLayout.addTab(tabLayout.newTab().setCustomView(view));
    }


    /**
     * Holds the layout only through a WeakReference; once the layout has been collected, a
     * selection only moves the pager.
     */
    public static class ViewPagerSyncListener implements TabLayout.OnTabSelectedListener {
        private final ViewPager viewPager;
        private final WeakReference<EMTabLayout> refTabLayout;

        public ViewPagerSyncListener(ViewPager viewPager, EMTabLayout emTabLayout) {
            this.viewPager = viewPager;
            refTabLayout = new WeakReference<>(emTabLayout);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The pager moves before the restyling, so even the early returns below still switch
            // the page.
            if (viewPager != null) {
                viewPager.setCurrentItem(tab.getPosition());
            }
            EMTabLayout tabLayout = refTabLayout.get();
            if (tabLayout == null) {
                return;
            }
            List<View> viewList = tabLayout.getCustomViewList();
            // With an empty list, only the pager update takes effect.
            if (viewList == null || viewList.size() == 0) {
                return;
            }
            // Walks customViews rather than the tab positions. These match because addTab appends
            // to both in the same order.
            for (int i = 0; i < viewList.size(); i++) {
                View customView = viewList.get(i);
                if (customView == null) {
                    return;
                }
                TextView textView = customView.findViewById(R.id.tab_item_text);
                View indicator = customView.findViewById(R.id.tab_item_indicator);

                if (i == tab.getPosition()) {
                    textView.setTextColor(tabLayout.selectedTextColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabLayout.selectedTextSize);

                    indicator.setBackgroundColor(tabLayout.indicatorColor);
                    indicator.setVisibility(VISIBLE);
                } else {
                    textView.setTextColor(tabLayout.unselectedTextColor);
                    indicator.setVisibility(INVISIBLE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabLayout.unselectedTextSize);
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }
}
