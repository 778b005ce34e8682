/*
 * Opens PersonalPageActivity for a second account while signed in as the first, against the
 * Backend. It checks the name, address, post tab, follow button, live badge and report menu entry.
 * setUp resets relations and makes both accounts, so the other user starts unfollowed. Backend
 * data such as posts and rooms is seeded directly before open(), so the page's first fetches find
 * it.
 */
package com.ralrotia.eggplant.mineTab;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.openRoom;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.security.peach.PeachActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.Backend;

// MINE-07: the personal page of another user, with posts, live badge, follow and its menu.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers with null
public class PersonalPageTest {
    private UserInfo me;
    private UserInfo other;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        MineTestSupport.resetRelations();
        me = newAccount("我", 0, "广东", "深圳");
        other = newAccount("她", 1, "广东", "广州");
        signIn(me);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window through the decor view, so it finds ids outside the content
     * layout.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private PersonalPageActivity open() {
        // The uid goes into the intent as a String; visible() attaches the window before the
        // activity is registered as current.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("userId", String.valueOf(other.userId));
        PersonalPageActivity activity = Robolectric.buildActivity(PersonalPageActivity.class, intent).setup().visible().get();
        AppContextHolder.setCurrentActivity(activity);
        return activity;
    }

    @Test
    public void pageShowsTheUserPostsAndFollows() {
        // Two posts are written straight into the Backend's post store, so the first tab reads "动态
        // 2".
        Backend.get().posts.publish(other.userId, "p1", Arrays.asList("http://127.0.0.1/1.jpg"));
        Backend.get().posts.publish(other.userId, "p2", Arrays.asList("http://127.0.0.1/2.jpg"));
        PersonalPageActivity activity = open();
        waitFor(() -> "她".equals(text(activity, R.id.tv_mid_bar_user_name)));
        assertEquals("广东广州", text(activity, R.id.tv_mid_bar_address));
        TabLayout tabs = activity.findViewById(R.id.tl_personal_page_tab);
        // The tabs appear only after the page's data arrives, so the test waits for both.
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("动态 2", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        waitFor(() -> "关注".equals(text(activity, R.id.tv_bottom_text)));

        // The bottom button follows the user; once that succeeds its label changes and
        // RelationManager records the following.
        activity.findViewById(R.id.ll_bottom_button).performClick();
        waitFor(() -> "发消息".equals(text(activity, R.id.tv_bottom_text)));
        assertTrue(RelationManager.getInstance().hasFollowing(other.userId));
    }

    @Test
    public void hostingUserShowsTheLiveBadge() {
        // The other user now hosts a room, so the live badge should turn visible once the page
        // learns of it.
        openRoom(other);
        PersonalPageActivity activity = open();
        waitFor(() -> activity.findViewById(R.id.lv_live_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void moreMenuReportsTheUser() {
        PersonalPageActivity activity = open();
        waitFor(() -> "她".equals(text(activity, R.id.tv_mid_bar_user_name)));
        // The more icon opens a dialog, whose content root is searched for the button labelled
        // "举报".
        activity.findViewById(R.id.iv_top_bar_more).performClick();
        View menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        clickButton(menu, "举报");
        // The report activity is looked up on the application's shadow, not the activity's.
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PeachActivity.class.getName(), report.getComponent().getClassName());
    }

    /**
     * Depth-first walk that clicks each Button whose text equals label; contentEquals lets styled
     * CharSequence text match. The return only ends the current branch, so a matching sibling
     * elsewhere is clicked too.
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
}
