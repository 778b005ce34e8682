/*
 * Displays banners as a rounded card that holds a ViewPager of BannerItemView pages, with a dot
 * indicator pinned to the bottom centre. setBanners rebuilds the page views and dots, installs a
 * new adapter and page listener, and starts a timer when there is more than one banner. Each timer
 * tick moves onto the UI thread and advances curIndex, wrapping back to the first page. The page
 * listener keeps curIndex and the selected dot in step with manual swipes. Clicks on a page are
 * debounced before they reach the OnBannerClickListener.
 */
package com.ralrotia.eggplant.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralrotia.click.DebouncedClickListener;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BannerView extends CardView {

    private ViewPager viewPager;
    private BannerIndicatorView indicator;
    private ArrayList<BannerItemView> itemViews;
    private OnBannerClickListener callback;
    private RelativeLayout container;

    /**
     * Index of the page last selected or auto-scrolled to. It is shared by the page listener, the
     * timer task and getCurItemView. The timer task changes it only inside the runnable it hands
     * to ThreadUtils.runOnUiThread.
     */
    private int curIndex;

    private Timer timer = null;
    /**
     * Used both as the first delay and as the period of the auto-scroll timer, in milliseconds.
     */
    private int intervalMillis = 5000;

    public interface OnBannerClickListener {
        void onBannerClick(@NonNull BannerItem item);
    }

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int backgroundColor = getResources().getColor(R.color.cfg_common_grayColor);
        setCardBackgroundColor(backgroundColor);
        setCardElevation(0);
        setRadius(DensityUtils.dpToPx(context, 8f));

        container = new RelativeLayout(context);
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        viewPager = new ViewPager(context);
        container.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The indicator is added after the ViewPager, so it is drawn above the pages.
        indicator = new BannerIndicatorView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(indicator, params);

        itemViews = new ArrayList<>();
    }

    /**
     * Replaces all pages. A null or empty list leaves no pages and no dots. With a null list, the
     * indicator's visibility is left as it was.
     */
    public void setBanners(List<BannerItem> banners) {
        clearBanners();

        if (banners != null) {
            int n = banners.size();
            for (int i=0; i<n; i++) {
                BannerItem item = banners.get(i);
                BannerItemView itemView = new BannerItemView(getContext(), item);

                // The listener reads the item back from the view at click time, so a later
                // bindItem on the same view takes effect. onFastClick does nothing.
                itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void onDebouncedClick(View v) {
                        if (itemView == null) return;
                        if (callback == null) return;
                        BannerItem item = itemView.getBannerItem();
                        if (item == null) return;

                        callback.onBannerClick(item);
                    }

                    @Override
                    protected void onFastClick(View v) {}
                });
                itemViews.add(itemView);
                // Only the first dot starts selected, which matches page 0 after clearBanners
                // resets curIndex.
                indicator.addDot(i == 0);
            }

            int numOfItems = banners.size();
            if (numOfItems > 1) {
                indicator.setVisibility(View.VISIBLE);
                // Each call creates a new Timer; clearBanners at the top has already cancelled the
                // previous one.
                startAutoScroll();
            } else {
                indicator.setVisibility(View.GONE);
            }
        }

        // A fresh adapter makes the ViewPager rebuild its pages from the new list. The listeners
        // are cleared first, so only one PageChangeListener stays attached.
        viewPager.setAdapter(new BannerPagerAdapter());
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    public void clearBanners() {
        itemViews.clear();
        indicator.clearDots();
        stopAutoScroll();
        // With curIndex reset, the first timer tick after a rebuild moves to page 1.
        curIndex = 0;
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int index) {
            if (indicator != null) {
                indicator.selectDot(index);
                curIndex = index;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    public class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return itemViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // Each page's key object is the BannerItemView itself, so a view matches its key only
            // by identity.
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The prebuilt view for this position is reused instead of being created here.
            // destroyItem detaches it, so it has no parent when it is added again.
            View view = itemViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * 自动滑动轮播图
     */
    public class AutoScrollTask extends TimerTask {
        @Override
        public void run() {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewPager != null) {
                        int n = itemViews.size();
                        if (n > 1) {
                            // With 3 banners, curIndex 2 becomes 3, then 3 % 3 = 0, so the pager
                            // animates back to the first page. The n > 1 check also keeps the
                            // modulo from dividing by zero.
                            curIndex++;
                            curIndex = curIndex % n;
                            viewPager.setCurrentItem(curIndex, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * 开启自动滑动
     */
    public void startAutoScroll() {
        // A Timer runs its tasks on its own background thread, which is why AutoScrollTask posts
        // its work to the UI thread.
        timer = new Timer();
        timer.scheduleAtFixedRate(new AutoScrollTask(), intervalMillis, intervalMillis); // 任务，延迟，间隔
    }

    /**
     * 停止自动滑动
     */
    public void stopAutoScroll() {
        // Cancelling stops future ticks. The field still holds the cancelled Timer, and
        // startAutoScroll replaces it with a new one.
        if (timer != null) {
            timer.cancel();
        }
    }

    public BannerItemView getCurItemView() {
        // Returns null when there are no pages or curIndex is out of range.
        if (curIndex >= 0 && curIndex < itemViews.size()) {
            return itemViews.get(curIndex);
        }
        return null;
    }

    public OnBannerClickListener getCallback() {
        return callback;
    }

    public void setCallback(OnBannerClickListener callback) {
        this.callback = callback;
    }
}
