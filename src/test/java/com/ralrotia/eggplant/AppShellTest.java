package com.ralrotia.eggplant;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.openRoom;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.UserPreferences;
import com.ralrotia.eggplant.im.MainTalkListView;
import com.ralrotia.eggplant.mineTab.MyTabContentView;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.recruit.RecruitActivity;
import com.ralrotia.eggplant.room.dialog.LiveInviteDialog;
import com.ralrotia.eggplant.room.dialog.LiveResultDialog;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.push.PushController;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;
import com.ralrotia.ui.tabbar.UITabBarItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import bellenor.QzRoom;
import bellenor.QzRoomComm;

// The app shell around the three tabs, run in the app's own Application against the backend stand-in.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its background ids, which only the real BitmapFactory answers
public class AppShellTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private UserInfo me;

    @Before
    public void setUp() throws Exception {
        System.setProperty("server.url", Backend.start());
        me = newAccount("主页" + System.nanoTime() % 100000, 0, "广东", "深圳");
        signIn(me);
        BootConfig.getInstance().addListener(events::add);
        // the notification prompt only once per user: not yet shown, notifications on
        UserPreferences.getInstance().getUserPreferences().edit().putBoolean("PUSH_DIALOG_SHOW", true).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity openMain(Intent intent) {
        MainActivity main = (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
        // the lifecycle tracker follows the first Application of the process only; each test has its own
        AppContextHolder.setCurrentActivity(main);
        idle();
        return main;
    }

    private static LiveFragment liveTab(MainActivity main) {
        return (LiveFragment) main.getFragmentManager().findFragmentById(R.id.fragment);
    }

    // APP-03: a pushed "follow" marks the Me tab; a pushed link opens its page.
    @Test
    public void pushMessagesReachTheApp() {
        MainActivity main = openMain(null);
        Bundle follow = new Bundle();
        follow.putInt("KEY_TYPE", 1);
        follow.putString("KEY_CUSTOM_CONTENT", "follow");
        PushController.getInstance().dispatchMessage(follow);
        assertTrue(((UITabBarItem) main.findViewById(R.id.tabbar_item_user)).isShowRedDot());

        Bundle link = new Bundle();
        link.putInt("KEY_TYPE", 2);
        link.putParcelable("KEY_URI", Uri.parse("http://127.0.0.1/activity.html"));
        PushController.getInstance().dispatchMessage(link);
        // opened from the screen in front, through the splash screen that hands the link on
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("http://127.0.0.1/activity.html"), started.getData());
    }

    // APP-06: with notifications off the home screen asks once to turn them on; a lost network is told.
    @Test
    public void asksForNotificationsOnceAndTellsOfALostNetwork() {
        UserPreferences.getInstance().getUserPreferences().edit().putBoolean("PUSH_DIALOG_SHOW", false).commit();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity main = openMain(null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("通知栏开关需要前往系统设置开关哦", ((TextView) prompt.findViewById(R.id.room_dialog_confirm_title)).getText().toString());
        prompt.findViewById(R.id.room_dialog_confirm_ok_btn).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        idle();

        int shown = ShadowDialog.getShownDialogs().size();
        openMain(null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        main.onNetworkChanged(null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("网络连接失败", ((TextView) alert.findViewById(R.id.room_dialog_confirm_title)).getText().toString());
        alert.dismiss();
    }

    // APP-07: a deep link handed to the home screen opens its tab, once.
    @Test
    public void deepLinkOpensItsTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setData(Uri.parse("eggplant://main?action=follow"));
        MainActivity main = openMain(intent);
        assertEquals(1, ((UITabBarItem) main.findViewById(R.id.tabbar_item_user)).getState());
        assertNull(main.getIntent().getData());
    }

    // APP-08: back from one's own live room, the home screen shows the room's statistics.
    @Test
    public void ownLiveRoomEndsWithItsStatistics() throws Exception {
        long roomId = openRoom(me);
        MainActivity main = openMain(null);
        Thread.sleep(1000); // a room of a second has lasted no whole minute
        main.onActivityResult(4097, Activity.RESULT_OK, new Intent().putExtra("roomId", roomId));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LiveResultDialog);
        assertEquals("0时0分", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.live_result_dialog_table_duration)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
    }

    // APP-10: the Live tab's right button starts a room for a matchmaker, else applies to be one.
    @Test
    public void liveBarButtonDependsOnMatchmaker() {
        UserManager.getInstance().userInfo.makeMatcher = 0;
        MainActivity main = openMain(null);
        ((android.view.ViewGroup) main.findViewById(R.id.live_navigationbar).findViewById(R.id.nav_bar_right_view)).getChildAt(0).performClick();
        assertEquals(RecruitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        UserManager.getInstance().userInfo.makeMatcher = 1;
        MainActivity owner = openMain(null);
        ((android.view.ViewGroup) owner.findViewById(R.id.live_navigationbar).findViewById(R.id.nav_bar_right_view)).getChildAt(0).performClick();
        assertTrue(events.contains("feed_create_live_room_click"));
    }

    // APP-11: ten seconds after the feed shows, a broadcasting room is offered; hiding the feed cancels it.
    @Test
    public void broadcastingRoomIsOfferedAfterTenSeconds() throws Exception {
        UserInfo host = newAccount("广播" + System.nanoTime() % 100000, 1, "北京", "北京");
        long roomId = openRoom(host);
        AtomicReference<Object> done = new AtomicReference<>();
        RpcRequest request = new RpcRequest("fcgi/qzroom/broadcast");
        request.setPbRequest(QzRoom.QZBroadcastReq.newBuilder().setRoomID(roomId).setSwitch(true)
                .setUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(host.toQZUserInfo())).build());
        RpcManager.submitTaskWithListener(request, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest r, RpcResponse response) {
                done.set(response);
            }

            @Override
            public void onError(RpcRequest r, RpcError error) {
                done.set(error);
            }
        });
        waitFor(() -> done.get() != null);

        MainActivity main = openMain(null);
        LiveFragment live = liveTab(main);
        live.reportShown();
        live.reportHidden();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(ShadowDialog.getLatestDialog() instanceof LiveInviteDialog);

        live.reportShown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LiveInviteDialog);
        ShadowDialog.getLatestDialog().dismiss();
    }

    // APP-14, APP-15: the Chat tab holds the conversation list and the Me tab the profile page.
    @Test
    public void chatAndMeTabsHoldTheirPages() {
        MainActivity main = openMain(null);
        main.findViewById(R.id.tabbar_item_chat).performClick();
        idle();
        assertTrue(visibleView(main, ChatFragment.class) instanceof MainTalkListView);
        main.findViewById(R.id.tabbar_item_user).performClick();
        idle();
        assertTrue(visibleView(main, MineFragment.class).findViewById(R.id.my_tab_content_view) instanceof MyTabContentView);
    }

    private static android.view.View visibleView(MainActivity main, Class<?> type) {
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && !f.isHidden()) {
                return f.getView();
            }
        }
        return null;
    }

    // APP-15: a follow while the Me tab is open shows the page again instead of marking it.
    @Test
    public void followOnTheOpenMeTabReshowsIt() {
        MainActivity main = openMain(null);
        main.findViewById(R.id.tabbar_item_user).performClick();
        idle();
        events.clear();
        main.onOtherUserFollowed();
        assertTrue(events.contains("me_page_enter"));
        assertFalse(((UITabBarItem) main.findViewById(R.id.tabbar_item_user)).isShowRedDot());
    }

    // APP-16: switching tabs and leaving the app report each tab page's enter and exit.
    @Test
    public void tabPagesReportEnterAndExit() {
        MainActivity main = openMain(null);
        events.clear();
        main.findViewById(R.id.tabbar_item_chat).performClick();
        idle();
        assertTrue(events.contains("feed_exit"));
        assertTrue(events.indexOf("feed_exit") < events.indexOf("chatroom_enter"));

        events.clear();
        main.onBackground();
        main.onForeground();
        assertTrue(events.contains("chatroom_exit"));
        assertTrue(events.contains("chatroom_enter"));
        assertFalse(events.contains("feed_enter"));
    }

    // APP-17: the first activation of the install reaches the server once a device id is known.
    @Test
    public void firstActivationIsReported() throws Exception {
        Field ready = AppActivateReporter.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(AppActivateReporter.getInstance(), false);
        AppActivateReporter.getInstance().onAppActivate();
        String qimei = BootConfig.getInstance().getQimei();
        String uuid = com.ralrotia.account.AccountManager.getInstance().getUuid();
        waitFor(() -> Backend.get().records.activated(uuid, qimei));
    }
}
