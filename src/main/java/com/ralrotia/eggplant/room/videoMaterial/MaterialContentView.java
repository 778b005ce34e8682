/*
 * Shows a fixed set of downloadable effect materials in a ViewPager, eight per page, with a dot
 * indicator that tracks the current page. Each RemoteMaterialItem carries a name, an icon and a
 * download url, except the id -1 entry, which has no url. Clicks on a page toggle selection so
 * that at most one item is selected, and each click is reported through ContentCallback.
 * MaterialPanel reads getSelectedItem when the user confirms, to decide what to download. The
 * pager and indicator are looked up before loadMaterials, since setItems needs both.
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

public class MaterialContentView extends RelativeLayout {

    /**
     * Prebuilt page views in page order; the adapter adds and removes these same instances instead
     * of creating new ones.
     */
    private List<MaterialPageView> pages;
    private ViewPager viewPager;
    private GiftPageIndicatorView indicator;
    /**
     * Page count from the last setItems call; the adapter's getCount returns it.
     */
    private int pageCount;

    private ContentCallback callback;
    /**
     * Selected material, or null after the selected item is clicked a second time; MaterialPanel
     * reads it on confirm.
     */
    private RemoteMaterialItem selectedItem;
    /**
     * Marker view of the selected item, kept so it can be hidden when another item is chosen.
     */
    private View selectedView;

    public MaterialContentView(Context context) {
        this(context, null);
    }

    public MaterialContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The inflated children are attached to this view, which is what lets the findViewById
        // calls below resolve.
        LayoutInflater.from(context).inflate(R.layout.layout_room_material_content, this);
        viewPager = findViewById(R.id.material_panel_view_pager);
        indicator = findViewById(R.id.material_panel_page_indicator);
        // Must follow the lookups, because setItems writes to viewPager and indicator.
        loadMaterials();
    }

    /**
     * Builds the material list with the id -1 entry first, so it shows first on page 0, and passes
     * it to setItems.
     */
    public void loadMaterials() {
        List<MaterialItem> items = new ArrayList<>();
        RemoteMaterialItem noneItem = new RemoteMaterialItem();
        noneItem.name = "不加效果";
        noneItem.iconRes = R.drawable.video_material_none;
        noneItem.id = -1L;

        RemoteMaterialItem menghuan = new RemoteMaterialItem();
        menghuan.name = "梦幻";
        menghuan.id = 0L;
        menghuan.iconRes = R.drawable.video_material_menghuan;
        menghuan.url = "https://materials.example/videoFilter/material/menghuanAndroid.zip";

        RemoteMaterialItem baise = new RemoteMaterialItem();
        baise.name = "白色";
        baise.id = 1L;
        baise.iconRes = R.drawable.video_material_baise;
        baise.url = "https://materials.example/videoFilter/material/baiseAndroid.zip";

        RemoteMaterialItem qianse = new RemoteMaterialItem();
        qianse.name = "浅色";
        qianse.id = 2L;
        qianse.iconRes = R.drawable.video_material_qianse;
        qianse.url = "https://materials.example/videoFilter/material/qianseAndroid2.zip";

        RemoteMaterialItem xingkong = new RemoteMaterialItem();
        xingkong.name = "星空";
        xingkong.id = 3L;
        xingkong.iconRes = R.drawable.video_material_xingkong;
        xingkong.url = "https://materials.example/videoFilter/material/xingkongAndroid.zip";

        RemoteMaterialItem dengguang = new RemoteMaterialItem();
        dengguang.name = "室内灯光";
        dengguang.id = 4L;
        dengguang.iconRes = R.drawable.video_material_dengguang;
        dengguang.url = "https://materials.example/videoFilter/material/shineidengguangAndroid.zip";

        RemoteMaterialItem mingliang = new RemoteMaterialItem();
        mingliang.name = "明亮房间";
        mingliang.id = 6L;
        mingliang.iconRes = R.drawable.video_material_mingliang;
        mingliang.url = "https://materials.example/videoFilter/material/mingliangfangjian.zip";

        RemoteMaterialItem mask = new RemoteMaterialItem();
        mask.name = "面具";
        mask.id = 7L;
        mask.iconRes = R.drawable.video_material_mingliang;
        mask.url = "https://materials.example/videoFilter/material/video_mask_catpink.zip";

        RemoteMaterialItem yanjing = new RemoteMaterialItem();
        yanjing.name = "眼镜";
        yanjing.id = 8L;
        yanjing.iconRes = R.drawable.video_material_mingliang;
        yanjing.url = "https://materials.example/videoFilter/material/video_dushumao.zip";

        // Seven entries are added, so (7-1)/8+1 = 1 page, and the indicator stays hidden.
        items.add(noneItem);
        items.add(menghuan);
        items.add(baise);
        items.add(qianse);
        items.add(xingkong);
        items.add(dengguang);
        items.add(mingliang);

        setItems(menghuan, items);
    }

    public RemoteMaterialItem getSelectedItem() {
        return selectedItem;
    }

    public void setCallback(ContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Rebuilds the pages and adapter from items. The click handler casts each clicked item to
     * RemoteMaterialItem, so every element must be one.
     */
    public void setItems(RemoteMaterialItem selectedItem, List<MaterialItem> items) {
        pages = new ArrayList<>();

        // eight items per page
        pageCount = (items.size() - 1) / 8 + 1;
        for (int i = 0; i < pageCount; i++) {
            // Non-final pages take exactly eight items, and the last page takes the rest; with 9
            // items, page 0 is indices 0 to 7 and page 1 holds index 8.
            List<MaterialItem> pageItems = i == pageCount - 1 ? items.subList(i*8, items.size()) :
                    items.subList(i*8, (i+1)*8);
            MaterialPageView pageView = new MaterialPageView(getContext(), new MaterialPageView.ItemClickListener() {
                @Override
                public void onItemClick(View view, final MaterialItem item) {
                    // The previous marker is hidden only when another view was tapped; tapping the
                    // same view falls through to the toggle.
                    if (selectedView != null && selectedView != view) {
                        selectedView.setVisibility(View.GONE);
                    }

                    // Clears the old item's flag so at most one item stays marked selected, even
                    // across pages.
                    if (MaterialContentView.this.selectedItem != null && MaterialContentView.this.selectedItem != item) {
                        MaterialContentView.this.selectedItem.selected = false;
                    }

                    // A second tap on the same item flips it back to unselected.
                    item.selected = !item.selected;

                    if (item.selected) {
                        view.setVisibility(View.VISIBLE);
                        MaterialContentView.this.selectedView = view;
                        // The view and item are stored together, so the next click can undo both.
                        MaterialContentView.this.selectedItem = (RemoteMaterialItem) item;
                    } else {
                        view.setVisibility(View.GONE);
                        MaterialContentView.this.selectedView = null;
                        MaterialContentView.this.selectedItem = null;
                    }

                    // Fires on every click, whether selecting or deselecting.
                    if (callback != null) {
                        callback.onItemSelected(item);
                    }
                }
            });
            pageView.setItems(pageItems);

            pages.add(pageView);
            // Adds one dot per page; only dot 0 starts highlighted, since the pager opens on page
            // 0.
            indicator.addDot(i == 0);
        }
        // The indicator is only made visible when there is more than one page to move between.
        if (pageCount > 1) {
            indicator.setVisibility(View.VISIBLE);
        }

        viewPager.setAdapter(new ContentPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moves the highlighted dot to the page the user settled on.
                indicator.selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Hands out the prebuilt page views. instantiateItem adds the view and returns it as the key,
     * and isViewFromObject matches by identity. destroyItem only detaches the view, so its state
     * survives when it comes back.
     */
    private class ContentPagerAdapter extends PagerAdapter {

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

    /**
     * Receives each clicked item; both content views report through this interface.
     */
    public interface ContentCallback {
        void onItemSelected(MaterialItem item);
    }
}
