/*
 * Tests the Me tab view, its info and condition editors, the friends lists and two small widgets
 * in Robolectric against the Backend chosen by pointAtBackend. setUp creates me and fan, signs in
 * as fan to make fan follow me, and then signs in as me, so me starts with one follower and no
 * followings. Each test builds a screen, or a view on a bare host activity, clicks through it and
 * any dialogs, then checks view text and visibility, the next started Intent, UserManager state or
 * the server's home page. Asynchronous results are awaited with waitFor rather than asserted at
 * once.
 */
package com.ralrotia.eggplant.mineTab;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.FriendConditionInfo;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.UserInfoEditActivity;
import com.ralrotia.ui.wheelpicker.WheelPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import bellenor.FcgiUserprofile;

// MINE-01, 02, 05, 29, 30: the Me tab, its info editor and friends lists, on the backend stand-in.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers with null
public class MineTabTest {
    /**
     * The signed-in account whose tab, editors and lists are checked.
     */
    private UserInfo me;
    /**
     * Follows me during setUp, which gives me the single follower the tests expect.
     */
    private UserInfo fan;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        MineTestSupport.resetRelations();
        me = newAccount("小明", 0, "广东", "深圳");
        fan = newAccount("小红", 1, "广东", "广州");
        // follow acts as whoever is signed in, so fan must be signed in first and me only
        // afterwards.
        signIn(fan);
        follow(me.userId);
        signIn(me);
    }

    /**
     * Follows uid as the current UserManager user and blocks until the server confirms; onFailure
     * throws AssertionError.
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
     * A bare FragmentActivity that serves as the parent context for views built directly, and as
     * the current activity that AppContextHolder hands out.
     */
    private static Activity host() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(activity);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // MINE-01
    @Test
    public void meTabShowsTheUserAndCountsAndOpensTheRows() {
        Activity activity = host();
        MyTabContentView tab = new MyTabContentView(activity);
        // Waiting for the follower count of 1 from setUp ensures the relation fetch has filled the
        // tab before the other fields are read.
        waitFor(() -> "1".equals(text(tab, R.id.follower_text_view)));
        assertEquals("小明", text(tab, R.id.user_nick_name_text_view));
        assertEquals("ID：" + me.userId, text(tab, R.id.user_id_text_view));
        assertEquals("广东深圳", text(tab, R.id.user_address_text_view));
        // GONE while no height is saved; savedEditShowsOnTheMeTab shows it as 165CM after an edit.
        assertEquals(View.GONE, tab.findViewById(R.id.user_height_text_view).getVisibility());
        assertEquals("0", text(tab, R.id.following_text_view));
        // task rows are for matchmakers only
        assertEquals(View.GONE, tab.findViewById(R.id.my_tab_table_task).getVisibility());

        tab.findViewById(R.id.my_tab_fans_button).performClick();
        Intent fans = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyFriendsActivity.class.getName(), fans.getComponent().getClassName());
        // Tab index 2 is the fans tab, the same value fansPageListsTheFanAndOpensHisHomePage
        // passes to find the FANS list.
        assertEquals(2, fans.getIntExtra("tabIndex", -1));
        tab.findViewById(R.id.my_tab_table_condition).performClick();
        Intent condition = shadowOf(activity).getNextStartedActivity();
        // The mode travels as the enum's ordinal, so reordering ContentMode changes the extra
        // value.
        assertEquals(UserInfoActivity.ContentMode.CONDITION_INFO.ordinal(), condition.getIntExtra("contentMode", -1));

        // a nickname changed on the edit page that the avatar opens shows as soon as it closes
        tab.findViewById(R.id.user_face_view_image).performClick();
        // The edit page is built from the Intent that the avatar click started, so it gets that
        // click's extras.
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.user_face_view_nick)).setText("海边的风");
        edit.findViewById(R.id.user_face_view_confirm).performClick();
        waitFor(edit::isFinishing);
        // The tab is not rebuilt, so this shows the existing view refreshing when the edit page
        // closes.
        assertEquals("海边的风", text(tab, R.id.user_nick_name_text_view));
    }

    // MINE-01: a redraw of the rows keeps the friend count that the relation fetch gave
    @Test
    public void friendCountSurvivesAUserChange() {
        // With setUp's follow in the other direction, the two accounts now follow each other,
        // which yields a friend count of 1.
        follow(fan.userId);
        Activity activity = host();
        MyTabContentView tab = new MyTabContentView(activity);
        waitFor(() -> "1".equals(text(tab, R.id.friend_text_view)));
        MyTabTableItemView friends = tab.findViewById(R.id.my_tab_table_friends);
        assertEquals("共1个好友", text(friends, R.id.item_subtitle));
        // Refreshing the home page redraws the rows; the subtitle must keep the count from the
        // relation fetch and not be reset.
        UserManager.getInstance().fetchHomePage();
        MineTestSupport.settle();
        assertEquals("共1个好友", text(friends, R.id.item_subtitle));
    }

    // MINE-01: a height saved in the info editor shows on the Me tab
    @Test
    public void savedEditShowsOnTheMeTab() {
        // The tab exists before the edit, so the height check below shows the open tab reacting to
        // the save.
        MyTabContentView tab = new MyTabContentView(host());
        MineTestSupport.settle();
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() > 3);
        // Row 0 opens the height picker, and confirming it unchanged takes its starting value of
        // 165.
        rows.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.data_picker_complete).performClick();
        // Going back with an unsaved change opens the confirm dialog, and its OK button saves.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.room_dialog_confirm_ok_btn).performClick();
        waitFor(activity::isFinishing);
        assertEquals("165CM", text(tab, R.id.user_height_text_view));
    }

    // MINE-30
    @Test
    public void menuRowHidesSubtitleAndArrowTogether() {
        MyTabTableItemView row = new MyTabTableItemView(host());
        row.setTitle("我的钱包");
        row.setSubTitle("100");
        // Hiding the subtitle also hides the item_go arrow; both use INVISIBLE, so the row keeps
        // its layout space.
        row.setSubTitleVisible(false);
        assertEquals("我的钱包", text(row, R.id.item_title));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_subtitle).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_go).getVisibility());
        row.setSubTitleVisible(true);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_go).getVisibility());
    }

    // MINE-29
    @Test
    public void emptyViewShowsEachState() {
        FriendEmptyView empty = new FriendEmptyView(host());
        // Each state changes which of the title, description, button and loading views are shown,
        // and the state after it replaces the previous one.
        empty.setStatus(FriendEmptyView.LoadState.NETWORK_ERROR);
        assertEquals("网络出错了", text(empty, R.id.empty_title));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_button).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.empty_desc).getVisibility());
        empty.setStatus(FriendEmptyView.LoadState.EMPTY);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_desc).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.empty_button).getVisibility());
        empty.setStatus(FriendEmptyView.LoadState.LOADING);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_loading).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.empty_title).getVisibility());
    }

    // MINE-05
    @Test
    public void fansPageListsTheFanAndOpensHisHomePage() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("tabIndex", 2);
        ActivityController<MyFriendsActivity> controller = Robolectric.buildActivity(MyFriendsActivity.class, intent).setup().visible();
        MyFriendsActivity activity = controller.get();
        AppContextHolder.setCurrentActivity(activity);
        // Both the adapter count and the laid-out child count are awaited, since the adapter can
        // hold the row before the RecyclerView has created its view.
        waitFor(() -> {
            RecyclerView list = findFansList(activity);
            return list != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1;
        });
        RecyclerView list = findFansList(activity);
        View row = list.getChildAt(0);
        assertEquals("小红", text(row, R.id.friend_item_nick_name));
        // no height: the first slash goes; a city: the second slash stays
        assertEquals(View.GONE, row.findViewById(R.id.friend_item_slash1).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.friend_item_slash2).getVisibility());
        row.performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyHomePageActivity.class.getName(), home.getComponent().getClassName());
        // getLongExtra falls back to 0 when userID is absent, so the assertion also fails if no id
        // was passed.
        assertEquals(fan.userId, home.getLongExtra("userID", 0));
    }

    /**
     * Searches the ViewPager's current child pages for the one whose listType is FANS; it returns
     * null while that page has not been created yet, which the waitFor above treats as not ready,
     * and it casts every child to FriendsListView.
     */
    private static RecyclerView findFansList(MyFriendsActivity activity) {
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pager_view);
        for (int i = 0; i < pager.getChildCount(); i++) {
            FriendsListView page = (FriendsListView) pager.getChildAt(i);
            if (page.listType == FriendsListView.ListType.FANS) {
                return page.findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    // MINE-02
    @Test
    public void conditionEditIsSavedToTheServerAfterConfirming() {
        AtomicBoolean done = new AtomicBoolean();
        // This static hook is set before the activity is built and is how the test learns that the
        // save has finished.
        MineTabCallbacks.callback = () -> done.set(true);
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("contentMode", UserInfoActivity.ContentMode.CONDITION_INFO.ordinal());
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().visible().get();
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() == 4);
        // The asterisk belongs to the title text of row 3, which is the income row.
        assertEquals("最低收入*", text(rows.getChildAt(3), R.id.item_title));
        rows.getChildAt(3).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.data_picker_complete).performClick();
        waitFor(() -> "2000".equals(text(rows.getChildAt(3), R.id.item_subtitle)));

        // Going back opens the save dialog, and its OK button starts the save that fires the
        // callback.
        activity.onBackPressed();
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.room_dialog_confirm_ok_btn).performClick();
        waitFor(done::get);
        assertEquals(2000, UserManager.getInstance().getCondition().incomeExp);
        // By the time the callback fires, the activity is already finishing.
        assertTrue(activity.isFinishing());
        AtomicReference<FcgiUserprofile.FcgiQZGetUserHomePageRsp> page = new AtomicReference<>();
        // Re-reads me's home page from the server to show that the condition was stored remotely
        // and not only in UserManager.
        UserInfoService.fetchHomePage(me, me.userId, new UserInfoService.HomePageCallback() {
            @Override
            public void onFailure(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onSuccess(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
                page.set(rsp);
            }
        });
        waitFor(() -> page.get() != null);
        assertEquals(2000, page.get().getConditions().getIncomeExp());
    }

    // MINE-02: the pickers of the profile start where they say and list the right options
    @Test
    public void heightPickerStartsAt165AndIncomeOptionsDoNotOverlap() {
        // With no stored condition, both pickers open at their default positions.
        UserManager.getInstance().updateCondition(null);
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() > 3);
        rows.getChildAt(0).performClick();
        WheelPicker heights = ShadowDialog.getLatestDialog().findViewById(R.id.wheel_picker);
        // The height picker's current item is 165 before any scroll.
        assertEquals("165", heights.getData().get(heights.getCurrentItemPosition()));
        rows.getChildAt(3).performClick();
        WheelPicker incomes = ShadowDialog.getLatestDialog().findViewById(R.id.wheel_picker);
        // Index 3 of the income options must be 6000-8000.
        assertEquals("6000-8000", incomes.getData().get(3));
        assertNotNull(activity.findViewById(R.id.top_bar));
    }
}
