/*
 * Tests the banner carousel from settings stored on the local backend, through the loader, to the
 * pager view. setUp points the app at the backend and registers the settings fetcher with the
 * config center before any banner is loaded. The banner helper writes one group's keys, and the
 * loader test checks order, filtering and the trailing recruit banner. A pure test checks the
 * active time window, and the view test swaps page sets and lays the pager out again to see the
 * old pages replaced.
 */
package com.ralrotia.eggplant.banner;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.ralrotia.config.ConfigCenter;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.common.TconfFetcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

// APP-12: the feed's banner carousel, from the remote settings to the pager.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BannerTest {

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        ConfigCenter.getInstance().addFetcher(new TconfFetcher());
    }

    /**
     * Writes the six settings of one banner group under root.qz.banner.<group>.; begin is always
     * 0, and the callers pass -1 as end for banners that stay open.
     */
    private static void banner(String group, String title, long end, String weight) {
        String key = "root.qz.banner." + group + ".";
        Backend.get().records.putSetting(key + "title", title);
        Backend.get().records.putSetting(key + "begin_time", "0");
        Backend.get().records.putSetting(key + "end_time", "" + end);
        Backend.get().records.putSetting(key + "img", "http://127.0.0.1/" + group + ".png");
        Backend.get().records.putSetting(key + "url", "qz://livepage");
        Backend.get().records.putSetting(key + "weight", weight);
    }

    // APP-12: active banners from the settings, highest weight first, plus the built-in recruit banner.
    @Test
    public void loadsActiveBannersByWeight() {
        banner("7", "春季活动", -1, "5");
        banner("8", "新人礼包", -1, "9");
        // Group 9 ended 1000 ms after the epoch, so despite having the highest weight, 20, it must
        // be filtered out.
        banner("9", "已结束", 1000, "20");
        AtomicReference<List<BannerItem>> loaded = new AtomicReference<>();
        BannerLoader.getInstance().loadBanners(loaded::set);
        waitFor(() -> loaded.get() != null);

        List<String> titles = new ArrayList<>();
        for (BannerItem item : loaded.get()) {
            titles.add(item.title);
        }
        // The group with weight 9 must sort ahead of the one with weight 5.
        assertTrue(titles.indexOf("新人礼包") < titles.indexOf("春季活动"));
        assertFalse(titles.contains("已结束"));
        // The built-in recruit banner is appended after the weighted ones, so it is read from the
        // last position.
        BannerItem recruit = loaded.get().get(loaded.get().size() - 1);
        assertEquals("qz://recruit", recruit.linkUrl);
        assertEquals(R.drawable.date_banner_recruit, recruit.imageRes);
    }

    @Test
    public void bannerTimeWindowIncludesBothEnds() {
        // Fields are set directly: a begin one minute ahead is inactive; a begin one minute ago
        // with an end one minute ahead is active; an end 1 ms ago is inactive; an open end of -1
        // is still inactive once status is empty.
        BannerItem item = new BannerItem();
        long now = System.currentTimeMillis();
        item.beginTime = now + 60000;
        assertFalse(item.isActive());
        item.beginTime = now - 60000;
        item.endTime = now + 60000;
        assertTrue(item.isActive());
        item.endTime = now - 1;
        assertFalse(item.isActive());
        item.endTime = -1;
        item.status = "";
        assertFalse(item.isActive());
    }

    // A second set of banners replaces the pages of the first, also when it has fewer.
    @Test
    public void newBannersReplaceTheOldPages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerView view = new BannerView(activity);
        activity.setContentView(view);
        BannerItem a = new BannerItem();
        BannerItem b = new BannerItem();
        BannerItem c = new BannerItem();
        view.setBanners(Arrays.asList(a, b, c));
        ViewPager pager = find(view);
        // Laying the pager out with three items makes it create pages, so the later swap has old
        // pages to replace.
        pager.measure(400, 200);
        pager.layout(0, 0, 400, 200);
        view.setBanners(Arrays.asList(c));
        pager.measure(400, 200);
        pager.layout(0, 0, 400, 200);
        // After the one-item set and a new layout, exactly one child must remain, and it must show
        // item c.
        assertEquals(1, pager.getChildCount());
        assertEquals(c, ((BannerItemView) pager.getChildAt(0)).getBannerItem());
        // Stops the automatic scrolling so it does not keep posting work after the test ends.
        view.stopAutoScroll();
    }

    /**
     * Depth-first search for the first ViewPager under a group; returns null when none is found.
     */
    private static ViewPager find(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof ViewPager) {
                return (ViewPager) child;
            }
            if (child instanceof android.view.ViewGroup) {
                ViewPager found = find((android.view.ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
