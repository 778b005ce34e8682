/*
 * Runs the post pages against the local backend selected by pointAtBackend. setUp creates two
 * accounts, me and author, and signs in as me; tests seed posts directly through
 * Backend.get().posts and switch users with signIn. Server calls are asynchronous, so helpers and
 * tests wait with waitFor on callbacks or screen text before asserting. postsOf reads a user's
 * posts back through the client API. A DetailPostSource built from that list feeds the detail
 * page, and it is also tested on its own for moving across posts and removing them.
 */
package com.ralrotia.eggplant.ugc;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.openRoom;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.ugc.follow.FollowerUgcListView;
import com.ralrotia.eggplant.ugc.postdetail.PostDetailActivity;
import com.ralrotia.eggplant.ugc.priseList.UgcPriseListActivity;
import com.ralrotia.eggplant.ugc.publish.PublisherActivity;
import com.ralrotia.eggplant.ugc.publish.UgcPostApi;
import com.ralrotia.eggplant.ugc.publish.data.DetailPostSource;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import bellenor.FcgiQzPost;

// MINE-23 to MINE-26: posts, their detail, likes received and the feed of followed users.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers with null
public class UgcTest {
    /**
     * The account signed in by setUp and the viewer in most tests.
     */
    private UserInfo me;
    /**
     * A second account that publishes the posts, so liking, greeting and following involve two
     * users.
     */
    private UserInfo author;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        me = newAccount("me", 0, "广东", "深圳");
        author = newAccount("author", 1, "广东", "深圳");
        signIn(me);
    }

    /**
     * Reads the text of a TextView under root; a view of any other type with that id throws
     * ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Follows uid as the signed-in user and blocks until the server confirms; the failure callback
     * throws an AssertionError that carries the server message.
     */
    private static void follow(long uid) {
        AtomicBoolean done = new AtomicBoolean();
        FollowApi.followUsers(UserManager.getInstance().userId, new long[]{uid}, new FollowApi.FollowCallback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFailure(int code, String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(done::get);
    }

    /**
     * Fetches uid's posts through the client API, waits until the callback delivers a list, then
     * converts the raw entries to UgcPostInfo. The tests below rely on this list coming back
     * newest first.
     */
    private List<UgcPostInfo> postsOf(long uid) {
        AtomicReference<List<FcgiQzPost.QzPostFullInfo>> posts = new AtomicReference<>();
        UgcPostApi.fetchPostList(uid, 0, 20, 0L, (list, total, error) -> posts.set(list));
        waitFor(() -> posts.get() != null);
        return UgcPostInfo.fromFullInfoList(posts.get());
    }

    // MINE-26
    @Test
    public void publishedPostReachesTheServer() {
        PublisherActivity activity = Robolectric.buildActivity(PublisherActivity.class).setup().visible().get();
        EditText text = activity.findViewById(R.id.publish_text);
        text.setText("今天天气不错");
        activity.findViewById(R.id.publish_button).performClick();
        // The server list is checked only after the page has closed.
        waitFor(activity::isFinishing);
        List<UgcPostInfo> posts = postsOf(me.userId);
        assertEquals(1, posts.size());
        assertEquals("今天天气不错", posts.get(0).getContent());
        assertEquals("me", posts.get(0).getAuthorName());
    }

    // MINE-23
    @Test
    public void detailPagesAcrossPostsAndLikes() {
        // Two posts, with two images and one image. "second" is published later, so it heads the
        // list.
        Backend.get().posts.publish(author.userId, "first", Arrays.asList("http://127.0.0.1/a1.jpg", "http://127.0.0.1/a2.jpg"));
        Backend.get().posts.publish(author.userId, "second", Arrays.asList("http://127.0.0.1/b1.jpg"));
        DetailPostSource source = new DetailPostSource();
        source.setPosts(postsOf(author.userId));
        // Index 0 is the newest post, "second".
        source.setPostIndex(0);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("intent_detail_post", source);
        PostDetailActivity activity = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().visible().get();
        AppContextHolder.setCurrentActivity(activity);
        // newest first: "second" with one image
        assertEquals("1/1", text(activity, R.id.tv_post_detail_index));
        // Both labels fill in asynchronously: greet shows 打招呼 before any follow, and like shows 点赞
        // while the count is zero.
        waitFor(() -> "打招呼".equals(text(activity, R.id.tv_post_detail_greet_text)));
        waitFor(() -> "点赞".equals(text(activity, R.id.tv_post_detail_like_num)));

        // Liking changes the label to the count 1, and the server then confirms the like on the
        // current post.
        activity.findViewById(R.id.ll_post_detail_like_content).performClick();
        waitFor(() -> "1".equals(text(activity, R.id.tv_post_detail_like_num)));
        AtomicReference<FcgiQzPost.QzPostStatItem> stat = new AtomicReference<>();
        UgcPostApi.fetchLikeStatus(source.getCurrentPostId(), (item, error) -> stat.set(item));
        waitFor(() -> stat.get() != null);
        assertTrue(stat.get().getCheckLike());

        ViewPager pager = activity.findViewById(R.id.vp_post_detail_content);
        // Item 1 is the only image of the older post, "first", so the index reads 1/2 and the like
        // label returns to 点赞, since only "second" was liked.
        pager.setCurrentItem(1, false);
        assertEquals("1/2", text(activity, R.id.tv_post_detail_index));
        waitFor(() -> "点赞".equals(text(activity, R.id.tv_post_detail_like_num)));

        // say hi follows the author
        activity.findViewById(R.id.ll_post_detail_greet_content).performClick();
        // After the follow, the greet label changes to 发消息.
        waitFor(() -> "发消息".equals(text(activity, R.id.tv_post_detail_greet_text)));
    }

    // MINE-23: the author deletes his only post and the screen closes
    @Test
    public void authorDeletesHisPost() {
        // Signed in as the author, the page shows the more button that leads to deletion.
        signIn(author);
        Backend.get().posts.publish(author.userId, "mine", Arrays.asList("http://127.0.0.1/c.jpg"));
        DetailPostSource source = new DetailPostSource();
        source.setSinglePost(postsOf(author.userId).get(0));
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("intent_detail_post", source);
        PostDetailActivity activity = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().visible().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_post_detail_more).getVisibility());
        activity.findViewById(R.id.iv_post_detail_more).performClick();
        // The more button opens a dialog, and the delete button is found in it by its label.
        Dialog sheet = ShadowDialog.getLatestDialog();
        clickButton(sheet.findViewById(android.R.id.content), "删除");
        // Deleting the only post closes the page and leaves the author with no posts on the
        // server.
        waitFor(activity::isFinishing);
        assertTrue(postsOf(author.userId).isEmpty());
    }

    /**
     * Walks the view tree depth first and clicks every Button whose text equals label. A match
     * returns only from its own branch, so the walk goes on through the rest of the tree.
     */
    private static void clickButton(View root, String label) {
        if (root instanceof Button && label.contentEquals(((Button) root).getText())) {
            root.performClick();
            return;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                clickButton(((android.view.ViewGroup) root).getChildAt(i), label);
            }
        }
    }

    // MINE-23: the live badge of a hosting author
    @Test
    public void hostingAuthorShowsTheLiveBadge() {
        // Opening a room makes the author a host before the post is shown.
        openRoom(author);
        Backend.get().posts.publish(author.userId, "live", Arrays.asList("http://127.0.0.1/d.jpg"));
        DetailPostSource source = new DetailPostSource();
        source.setSinglePost(postsOf(author.userId).get(0));
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("intent_detail_post", source);
        PostDetailActivity activity = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().visible().get();
        // The badge appears asynchronously, hence the wait.
        waitFor(() -> activity.findViewById(R.id.lv_live_view).getVisibility() == View.VISIBLE);
    }

    // MINE-24
    @Test
    public void likesReceivedAreListedAndOpenThePost() {
        signIn(author);
        // publish returns the post id that the like call below needs.
        String postId = Backend.get().posts.publish(author.userId, "liked", Arrays.asList("http://127.0.0.1/e.jpg"));
        signIn(me);
        AtomicReference<Integer> liked = new AtomicReference<>();
        // Signed in as me, the test likes the post; the wait ends as soon as the callback delivers
        // any code.
        UgcPostApi.likePost(postId, 1, (code, error) -> liked.set(code));
        waitFor(() -> liked.get() != null);

        signIn(author);
        // Badge counts change only on refresh, so each check refreshes first and then waits.
        UgcBadgeStore.getInstance().refresh();
        waitFor(() -> UgcBadgeStore.getInstance().getLikeUnreadCount() == 1);
        UgcPriseListActivity activity = Robolectric.buildActivity(UgcPriseListActivity.class).setup().visible().get();
        AppContextHolder.setCurrentActivity(activity);
        RecyclerView list = activity.findViewById(R.id.activity_prise_recycler_view);
        waitFor(() -> list.getChildCount() >= 1);
        assertEquals("me", text(list.getChildAt(0), R.id.prise_item_name));
        // Tapping the post image starts the detail page as a new activity, which the shadow
        // captures.
        list.getChildAt(0).findViewById(R.id.prise_item_post_image).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        // seen: nothing unread any more
        UgcBadgeStore.getInstance().refresh();
        waitFor(() -> UgcBadgeStore.getInstance().getLikeUnreadCount() == 0);
    }

    // MINE-25
    @Test
    public void feedListsPostsOfFollowedUsersAndRefreshesOnNewOnes() {
        // Following comes first, so the feed includes the author's posts.
        follow(author.userId);
        Backend.get().posts.publish(author.userId, "old", Arrays.asList("http://127.0.0.1/f.jpg"));
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(activity);
        FollowerUgcListView feed = new FollowerUgcListView(activity);
        activity.setContentView(feed);
        RecyclerView list = feed.findViewById(R.id.ugc_recycler_view);
        // The adapter holds two items once the feed has loaded the single post "old".
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The newer post has no images.
        Backend.get().posts.publish(author.userId, "new", new ArrayList<>());
        UgcBadgeStore.getInstance().refresh();
        waitFor(() -> UgcBadgeStore.getInstance().getUnreadCount() == 1);
        // refreshOnNewPosts reloads the feed with the new post and clears the unread count, which
        // is checked right after.
        feed.refreshOnNewPosts();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(0, UgcBadgeStore.getInstance().getUnreadCount());
        // A RecyclerView creates child views only after measure and layout; child 0 is then the
        // newest post, "new".
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // The started detail page carries a source value of 2 and a DetailPostSource positioned on
        // the tapped post.
        assertEquals(2, detail.getIntExtra("intent_stat_from", -1));
        DetailPostSource source = detail.getParcelableExtra("intent_detail_post");
        assertEquals("new", source.getCurrentPost().getContent());
    }

    // the flat image list of several posts, and removal
    @Test
    public void detailSourceMovesAcrossPostsAndRemovesOnlyKnownIds() {
        // p1 has three images and p2, published later, has two, so the flat image list is v1, v2,
        // u1, u2, u3.
        Backend.get().posts.publish(author.userId, "p1", Arrays.asList("u1", "u2", "u3"));
        Backend.get().posts.publish(author.userId, "p2", Arrays.asList("v1", "v2"));
        List<UgcPostInfo> posts = postsOf(author.userId);
        DetailPostSource source = new DetailPostSource();
        source.setPosts(new ArrayList<>(posts));
        // Index 1 is p1, which is why its images start at offset 2.
        source.setPostIndex(1);
        // p2 has 2 images, so p1 starts at offset 2
        assertEquals(2, source.getImageOffset());
        // Image 4 (u3) still lies in p1 and gives false. Image 1 (v2) lies in p2 and gives true,
        // which moves the source to post 0, image 1.
        assertFalse(source.moveToImage(4));
        assertTrue(source.moveToImage(1));
        assertEquals(0, source.getPostIndex());
        assertEquals(1, source.getImageIndex());
        // An unknown id leaves all five images in place.
        source.removePostById("no such id");
        assertEquals(5, source.getImageUrls().size());
        // posts.get(0) is p2, the newest post; removing it leaves p1's three images, now at post
        // index 0.
        source.removePost(posts.get(0));
        assertEquals(Arrays.asList("u1", "u2", "u3"), source.getImageUrls());
        assertEquals(0, source.getPostIndex());
    }

    @Test
    public void removingAnEarlierPostKeepsTheCurrentOne() {
        // The list reads p3, p2, p1, so index 1 below selects p2.
        Backend.get().posts.publish(author.userId, "p1", Arrays.asList("u1"));
        Backend.get().posts.publish(author.userId, "p2", Arrays.asList("v1"));
        Backend.get().posts.publish(author.userId, "p3", Arrays.asList("w1"));
        List<UgcPostInfo> posts = postsOf(author.userId);
        DetailPostSource source = new DetailPostSource();
        source.setPosts(new ArrayList<>(posts));
        source.setPostIndex(1);
        // Removing p3, which sits before the current post, shifts the indexes, yet the current
        // post stays p2.
        source.removePost(posts.get(0));
        assertEquals(posts.get(1).getContent(), source.getCurrentPost().getContent());
    }
}
