/*
 * Builds a fixed list of four filter items and lays them out in a ViewPager, eight per page, with
 * a dot indicator that follows the current page. Each page is a MaterialPageView whose click
 * listener toggles selection so that at most one item is selected across all pages. The current
 * choice is exposed through getSelectedItem, and the ContentCallback is told of every click. The
 * pager and indicator are looked up before loadMaterials runs, because setItems uses both.
 */
package com.ralrotia.eggplant.room.videoMaterial;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.gift.GiftPageIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class BeautyContentView extends RelativeLayout {

    /**
     * One prebuilt view per page, kept so the adapter can add and remove the same views; setItems
     * replaces the list.
     */
    private List<MaterialPageView> pages;
    private ViewPager viewPager;
    private GiftPageIndicatorView indicator;
    /**
     * Page count from the last setItems call, returned by the adapter as its count.
     */
    private int pageCount;

    private MaterialContentView.ContentCallback callback;
    /**
     * Currently selected filter, or null once the selected item is clicked again; its selected
     * flag is cleared when another item is chosen.
     */
    private FilterItem selectedItem;
    /**
     * Marker view of the selected item, hidden when a different item is picked or when the same
     * item is toggled off.
     */
    private View selectedView;

    public BeautyContentView(Context context) {
        this(context,  null);
    }

    public BeautyContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeautyContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as root attaches the layout's children directly to this view, so the
        // findViewById calls below find the pager and indicator.
        LayoutInflater.from(context).inflate(R.layout.layout_room_material_content, this);
        viewPager = findViewById(R.id.material_panel_view_pager);
        indicator = findViewById(R.id.material_panel_page_indicator);

        loadMaterials();
    }


    /**
     * Builds the filter list in display order, starting with the id -1 entry that has no image
     * file name, and passes it to setItems.
     */
    public void loadMaterials() {
        List<MaterialItem> items = new ArrayList<>();
        FilterItem noneItem = new FilterItem();
        noneItem.name = "不加效果";
        noneItem.id = -1L;
        noneItem.iconRes = R.drawable.video_material_none;
        noneItem.lutFileName = null;

        FilterItem lightMakeupFilter = new FilterItem();
        lightMakeupFilter.name = "淡妆";
        lightMakeupFilter.id = 0L;
        lightMakeupFilter.iconRes = R.drawable.video_filter_danzhuang;
        lightMakeupFilter.lutFileName = "ziran_lf.png";

        FilterItem warmFilter = new FilterItem();
        warmFilter.name = "温暖";
        warmFilter.id = 2L;
        warmFilter.iconRes = R.drawable.video_filter_wennuan;
        warmFilter.lutFileName = "color_tone_hongrun.png";

        FilterItem fairFilter = new FilterItem();
        fairFilter.name = "白皙";
        fairFilter.id = 3L;
        fairFilter.iconRes = R.drawable.video_filter_baixi;
        fairFilter.lutFileName = "baixi_lf.png";

        items.add(noneItem);
        items.add(lightMakeupFilter);
        items.add(warmFilter);
        items.add(fairFilter);

        setItems(lightMakeupFilter, items);
    }


    public FilterItem getSelectedItem() {
        return selectedItem;
    }

    public void setCallback(MaterialContentView.ContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Splits items into pages and installs a new adapter; the click handler casts to FilterItem,
     * so every item passed here must be a FilterItem.
     */
    public void setItems(FilterItem selectedItem, List<MaterialItem> items) {
        pages = new ArrayList<>();

        // eight items per page
        pageCount = (items.size() - 1) / 8 + 1;
        for (int i = 0; i < pageCount; i++) {
            // The last page takes whatever remains, and every other page takes exactly eight; for
            // 17 items, page 1 is indices 8 to 15 and page 2 is index 16 alone.
            List<MaterialItem> pageItems = i == pageCount - 1 ? items.subList(i*8, items.size()) :
                    items.subList(i*8, (i+1)*8);
            MaterialPageView pageView = new MaterialPageView(getContext(), new MaterialPageView.ItemClickListener() {
                @Override
                public void onItemClick(View view, final MaterialItem item) {
                    // Hides the old marker only when a different view was clicked; a click on the
                    // same view is handled by the toggle below.
                    if (selectedView != null && selectedView != view) {
                        selectedView.setVisibility(View.GONE);
                    }

                    if (BeautyContentView.this.selectedItem != null && BeautyContentView.this.selectedItem != item) {
                        BeautyContentView.this.selectedItem.selected = false;
                    }

                    // Clicking the selected item again deselects it, leaving no selection.
                    item.selected = !item.selected;

                    if (item.selected) {
                        view.setVisibility(View.VISIBLE);
                        BeautyContentView.this.selectedView = view;
                        BeautyContentView.this.selectedItem = (FilterItem) item;
                    } else {
                        view.setVisibility(View.GONE);
                        BeautyContentView.this.selectedView = null;
                        BeautyContentView.this.selectedItem = null;
                    }

                    // Called on deselecting clicks too, so the receiver has to check
                    // item.selected.
                    if (callback != null) {
                        callback.onItemSelected(item);
                    }
                }
            });
            pageView.setItems(pageItems);

            pages.add(pageView);
            // Only the first dot starts highlighted, matching the pager's initial page 0.
            indicator.addDot(i == 0);
        }
        // With a single page the indicator is not made visible here.
        if (pageCount > 1) {
            indicator.setVisibility(View.VISIBLE);
        }

        viewPager.setAdapter(new BeautyPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indicator.selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Serves the prebuilt pages: instantiateItem adds a page view and returns it as its key,
     * destroyItem removes it, and isViewFromObject compares by identity. A page that leaves and
     * re-enters keeps its state.
     */
    private class BeautyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(pages.get(position));
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View v = pages.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }

}
