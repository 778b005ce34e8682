/*
 * Binds RecommendChatView rows and a RecommendLiveItemView tile to hand-built items inside a
 * FragmentActivity, then reads back their text, visibility, thumbnail margins and click callbacks.
 * setUp registers the app context and current activity, and installs a signed-in viewer in
 * UserManager. The displayed user shares the viewer's province and city, and the tile test changes
 * only the displayed city. text reads a TextView by id, and post wraps image URLs into a
 * UgcPostInfo.
 */
package com.ralrotia.eggplant.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.recommend.data.RecommendChatItem;
import com.ralrotia.eggplant.recommend.data.RecommendLiveItem;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import bellenor.FcgiQzPost;

// MINE-27, MINE-28: the rows and tiles of recommended users.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers with null
public class RecommendViewsTest {
    private Activity activity;
    private UserInfo user;

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(activity);
        // A fresh UserInfo each setUp, so the recommendStyle set in one test does not carry into
        // the next.
        UserManager.getInstance().userInfo = new UserInfo();
        UserManager.getInstance().userInfo.userId = 1;
        UserManager.getInstance().userInfo.province = "广东";
        UserManager.getInstance().userInfo.city = "深圳";
        user = new UserInfo();
        user.userId = 2;
        user.nickName = "阿花";
        // Set through setAge; the tile later shows it as the age text.
        user.setAge(25);
        user.province = "广东";
        user.city = "深圳";
        user.signature = "你好";
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Every post gets ID "1", and each url becomes one image entry, so post("a", "b") holds two
     * images.
     */
    private static UgcPostInfo post(String... urls) {
        FcgiQzPost.QzPostFullInfo.Builder info = FcgiQzPost.QzPostFullInfo.newBuilder().setID("1");
        for (String url : urls) {
            info.addImageList(FcgiQzPost.QzPostImageInfo.newBuilder().setUrl(url));
        }
        return new UgcPostInfo(info.build());
    }

    // MINE-27: lite style (recommendStyle other than 1) shows up to three thumbnails
    @Test
    public void chatRowShowsStateThumbnailsAndCallsBack() {
        RecommendChatView row = new RecommendChatView(activity);
        RecommendChatItem item = new RecommendChatItem();
        item.userInfo = user;
        item.onlineStatus = 1;
        item.liveState = 2;
        item.liveId = 77;
        // Two posts of two images each give four images, yet only three thumbnails are expected in
        // this style.
        item.posts = Arrays.asList(post("a", "b"), post("c", "d"));
        AtomicLong clicked = new AtomicLong();
        row.setCallBack(new RecommendChatView.ItemClickListener() {
            @Override
            public void onUserClick(long uid) {
                clicked.set(uid);
            }

            @Override
            public void onItemClick(RecommendChatItem clickedItem) {
                clicked.set(-1);
            }
        });
        row.bindData(item);

        assertEquals("阿花", text(row, R.id.fragment_recommend_list_chat_item_user_name));
        assertEquals("在线", text(row, R.id.fragment_recommend_list_chat_item_status_txt));
        assertEquals("你好", text(row, R.id.fragment_recommend_list_chat_item_user_comment));
        LinearLayout images = row.findViewById(R.id.fragment_recommend_ugc_post_image_container);
        assertEquals(3, images.getChildCount());
        // the first thumbnail sits at the edge, the next ones 2dp apart
        int spacing = ((LinearLayout.LayoutParams) images.getChildAt(1).getLayoutParams()).leftMargin;
        assertEquals(0, ((LinearLayout.LayoutParams) images.getChildAt(0).getLayoutParams()).leftMargin);
        assertEquals(Math.round(2 * activity.getResources().getDisplayMetrics().density), spacing);
        assertEquals(spacing, ((LinearLayout.LayoutParams) images.getChildAt(2).getLayoutParams()).leftMargin);

        // The lite row must contain the live header view.
        assertNotNull(row.findViewById(R.id.fragment_recommend_list_live_header_view));
        // A click on the row itself goes to onItemClick, recorded as -1, not to onUserClick.
        row.performClick();
        assertEquals(-1, clicked.get());
    }

    // MINE-27: the normal style's live flag and avatar tap
    @Test
    public void normalStyleLiveRowShowsTheFlagAndSendsTheRoom() {
        // Set before the row is built and bound, so this row takes the normal style.
        UserManager.getInstance().userInfo.recommendStyle = 1;
        RecommendChatView row = new RecommendChatView(activity);
        RecommendChatItem item = new RecommendChatItem();
        item.userInfo = user;
        // liveState 1, with onlineStatus left at its default, gives a different status text from
        // the lite test and a visible live flag.
        item.liveState = 1;
        item.liveId = 77;
        AtomicLong clicked = new AtomicLong();
        row.setCallBack(new RecommendChatView.ItemClickListener() {
            @Override
            public void onUserClick(long uid) {
                clicked.set(uid);
            }

            @Override
            public void onItemClick(RecommendChatItem clickedItem) {
                clicked.set(-1);
            }
        });
        row.bindData(item);
        assertEquals("刚刚在线", text(row, R.id.fragment_recommend_list_chat_item_status_txt));
        assertEquals(View.VISIBLE, row.findViewById(R.id.recommend_list_live_flag_view).getVisibility());
        assertEquals("直播中", text(row, R.id.recommend_list_live_item_text_view));
        // The avatar tap reports 77, the liveId, through onUserClick, although the user's id is 2.
        row.findViewById(R.id.fragment_recommend_list_chat_item_img).performClick();
        assertEquals(77, clicked.get());
    }

    // MINE-28
    @Test
    public void liveTileShowsAgeCityAndTheSameCityTag() {
        RecommendLiveItemView tile = new RecommendLiveItemView(activity);
        RecommendLiveItem item = new RecommendLiveItem();
        item.userInfo = user;
        tile.bindData(item);
        assertEquals("25岁", text(tile, R.id.fragment_recommend_list_live_item_age));
        assertEquals("广东 深圳", text(tile, R.id.fragment_recommend_list_live_item_address));
        assertEquals(View.VISIBLE, tile.findViewById(R.id.fragment_recommend_list_live_item_tag).getVisibility());
        // Only the displayed user's city changes while the viewer's stays the same. Rebinding the
        // same item must hide the tag.
        user.city = "广州";
        tile.bindData(item);
        assertEquals(View.GONE, tile.findViewById(R.id.fragment_recommend_list_live_item_tag).getVisibility());
    }
}
