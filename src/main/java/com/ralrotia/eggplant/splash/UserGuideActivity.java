/*
 * Shows a two-page swipeable guide and, when the enter button on the second page is tapped,
 * notifies the static listener in SplashCallbackHolder and closes itself. onCreate builds the page
 * views first, then hands them to a ViewPager through an adapter that only adds and removes those
 * same prebuilt views. No page state is tracked, and the page-change listener does nothing.
 */
package com.ralrotia.eggplant.splash;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.report.ReportBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 闪屏页的引导页
 */
public class UserGuideActivity extends ReportBaseActivity {
    private ViewPager pager;
    private List<View> guidePages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_guide);
        // The pager is looked up before initPages so the page layouts can be inflated against it
        // as parent, which gives them the right layout params without attaching them.
        this.pager = this.findViewById(R.id.pager_view);
        this.pageType = "app_story";
        // initPages must run before initPager, since the adapter's getCount reads guidePages and
        // would fail on a null list.
        this.initPages();
        this.initPager();
    }

    private void initPager() {
        ViewPager pager = this.findViewById(R.id.pager_view);
        this.pager = pager;
        PagerAdapter pagerAdapter = this.createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new SimpleOnPageChangeListener());
        pager.setCurrentItem(0);
    }

    private PagerAdapter createPagerAdapter() {
        return new PagerAdapter() {
            public int getCount() {
                return UserGuideActivity.this.guidePages.size();
            }

            // Adds the prebuilt view for this position and returns that same view as the page key,
            // which is why isViewFromObject can compare by identity.
            @NonNull
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView((View)UserGuideActivity.this.guidePages.get(position));
                return UserGuideActivity.this.guidePages.get(position);
            }

            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View)UserGuideActivity.this.guidePages.get(position));
            }

            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        };
    }

    private void initPages() {
        View page1 = LayoutInflater.from(this).inflate(R.layout.layout_splash_first_page, this.pager, false);
        SafeImageLoader.loadImage(this, R.drawable.splash_guide_page_1_2x_min, (ImageView)page1.findViewById(R.id.splash_guide_page_img));
        View page2 = LayoutInflater.from(this).inflate(R.layout.layout_splash_second_page, this.pager, false);
        SafeImageLoader.loadImage(this, R.drawable.splash_guide_page_2_2x_min, (ImageView)page2.findViewById(R.id.splash_guide_page_img));
        View page2Button = page2.findViewById(R.id.splash_enter_button);
        page2Button.setOnClickListener((view) -> {
            this.onEnterClick(view);
        });
        // Order in this list is the page order: page1 at index 0, page2 at index 1.
        this.guidePages = new ArrayList<>();
        this.guidePages.add(page1);
        this.guidePages.add(page2);
    }

    private void onEnterClick(View view) {
        this.enterApp();
    }
    /**
     * If no listener has been registered, the guide still closes, just without notifying anyone.
     */
    private void enterApp() {
        if (SplashCallbackHolder.listener != null) {
            SplashCallbackHolder.listener.onGuideFinished();
        }
        this.finish();
    }



    /**
     * Every callback is empty, so registering it changes no behavior.
     */
    class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {
        SimpleOnPageChangeListener() {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    public void useActivityAnimation() {
    }

}
