package com.ralrotia.eggplant;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralrotia.boot.rqd.CrashReportManager;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.commonutils.UserPreferences;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.image.NetworkAlert;
import com.ralrotia.eggplant.model.RoomStats;
import com.ralrotia.eggplant.ping.PingScheduler;
import com.ralrotia.eggplant.relation.OtherUserFollowedListener;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.LiveResultDialog;
import com.ralrotia.eggplant.session.RoomFeedsLoader;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.thirdCall.ThirdCallRouter;
import com.ralrotia.push.ForegroundTracker;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.ReportSender;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.ui.tabbar.UITabBarItem;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the live, chat and user tab fragments and the tab bar. It also keeps a static reference so
 * other code can switch tabs.
 */
public class MainActivity
        extends ReportBaseActivity
        implements ChatFragment.ChatInteractionListener
        , LiveFragment.LiveInteractionListener
        , OtherUserFollowedListener
        , MineFragment.MineInteractionListener
        , ConversationManagerKit.MessageUnreadWatcher {

    public enum Tab {
        LIVE,
        CHAT,
        USER
    }

    public Tab currentTab = Tab.LIVE;


    private UITabBarItem selectedTabItem;


    private UITabBarItem liveTabItem;
    private UITabBarItem chatTabItem;
    private UITabBarItem userTabItem;

    private LiveFragment liveFragment;
    private ChatFragment chatFragment;
    private ReportingFragment currentFragment;
    private MineFragment userFragment;

    /**
     * Set in onCreate. switchToTabView does nothing while it is null.
     */
    private static MainActivity instance;

    /**
     * Switches the running main activity to the given tab.
     * @param tab target tab.
     */
    public static void switchToTabView(Tab tab) {
        if (instance != null) {
            instance.switchTab(tab);
        }
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    public void useActivityAnimation() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        instance = this;

        AppActivateReporter.getInstance().markReady();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        UserManager.getInstance().fetchHomePage();

        liveTabItem = findViewById(R.id.tabbar_item_live);
        chatTabItem = findViewById(R.id.tabbar_item_chat);
        userTabItem = findViewById(R.id.tabbar_item_user);

        // Starts on the live item to match the fragment shown next. switchTab blurs this item, so
        // it must never be null.
        selectedTabItem = liveTabItem;

        liveFragment = (LiveFragment) createFragment(Tab.LIVE);
        this.switchFragment(liveFragment);

        View.OnClickListener listener = new View.OnClickListener() {

            public void onClick(View view) {
                UITabBarItem tabBarItem = ((UITabBarItem) view);
                Map<String, String> map = new HashMap<>();
                // badge_cnt is "0" when the tab shows a red dot and "-1" when it does not.
                String cnt = tabBarItem.isShowRedDot() ? "0" : "-1";
                map.put("badge_cnt", cnt);
                switch (view.getId()) {
                    case R.id.tabbar_item_chat:
                        ReportSender.send("click_tab_chatroom", map);
                        break;
                    case R.id.tabbar_item_live:
                        ReportSender.send("click_tab_feed", map);
                        break;
                    case R.id.tabbar_item_user:
                        ReportSender.send("click_tab_me", map);
                        break;
                    default:
                        break;
                }
                // Unknown view ids fall back to LIVE.
                Tab tab = tabForViewId(view.getId());
                switchTab(tab);
            }
        };

        liveTabItem.setOnClickListener(listener);
        chatTabItem.setOnClickListener(listener);
        userTabItem.setOnClickListener(listener);

        //处理消息提醒
        TIMManager.getInstance().addMessageListener(new TIMMessageListener() {
            @Override
            public boolean onNewMessages(List<TIMMessage> list) {
                boolean updateUnread = false;
                for (TIMMessage msg : list) {
                    // Only C2C messages count, and one in a batch is enough. updateUnread receives
                    // 1 as a flag, not as a message count.
                    if (msg.getConversation().getType() == TIMConversationType.C2C) {
                        updateUnread = true;
                        break;
                    }
                }
                if (updateUnread) {
                    MainActivity.this.updateUnread(1);
                }
                return false;
            }
        });

        this.adjustForStatusBar();

        //1，设置关注监听
        if (getApplication() instanceof ThisApplication) ((ThisApplication) getApplication()).setFollowListener(this);
        else ThisApplicationLike.getInstance().setFollowListener(this);

        //2，开启ping
        PingScheduler.getInstance().start();

    }

    @Override
    protected void onNetworkChanged(NetworkInfo networkInfo) {
        super.onNetworkChanged(networkInfo);
        // A null NetworkInfo means there is no active network.
        if (networkInfo == null || !networkInfo.isConnected()) {
            NetworkAlert.showNetworkErrorDialog(this);
        }
    }

    private Tab tabForViewId(int viewId) {
        Tab tab = Tab.LIVE;
        switch (viewId) {
            case R.id.tabbar_item_live:
                tab = Tab.LIVE;
                break;
            case R.id.tabbar_item_chat:
                tab = Tab.CHAT;
                break;
            case R.id.tabbar_item_user:
                tab = Tab.USER;
                break;
        }
        return tab;
    }

    private void switchTab(Tab tab) {
        // Fragments are created lazily and cached, so switching back reuses the same instance.
        ReportingFragment fragment = (ReportingFragment) createFragment(tab);

        UITabBarItem tabItem = null;

        switch (tab) {
            case LIVE:
                tabItem = liveTabItem;
                break;
            case CHAT:
                tabItem = chatTabItem;
                break;
            case USER:
                tabItem = userTabItem;
                break;
        }

        // Tab highlighting changes only when the fragment actually changed. Tapping the current
        // tab leaves it as it is.
        if (this.switchFragment(fragment)) {
            if (null != tabItem) {
                // 0: blur, 1: focus
                selectedTabItem.setState(0);
                tabItem.setState(1);
                selectedTabItem = tabItem;
            }
            if (selectedTabItem != null) {
                // Selecting a tab clears its red dot.
                selectedTabItem.setShowRedDot(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        CrashReportManager.getInstance().setInBackground(false);

        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            // Runs on every resume, and the Uri may be null. Clearing the data after a successful
            // dispatch keeps the same link from being dispatched again on the next resume.
            if (ThirdCallRouter.getInstance().tryDispatch(this, uri)) {
                // 路由构造成功
                intent.setData(null);
            }
        }

        SharedPreferences pref = UserPreferences.getInstance().getUserPreferences();
        // The notification prompt is shown at most once. The flag is saved as soon as the dialog
        // is shown, whichever button the user picks.
        boolean isPushDialogShow = pref.getBoolean("PUSH_DIALOG_SHOW", false);
        if (!isPushDialogShow && !ForegroundTracker.isNotificationEnabled(this)) {
            //通知开关没打开
            new ConfirmDialog(this, "通知栏开关需要前往系统设置开关哦", null, "取消", "前往").show(new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    ForegroundTracker.openNotificationSettings(MainActivity.this);
                }

                @Override
                public void onCancel() {
                }
            });
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("PUSH_DIALOG_SHOW", true);
            editor.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing roomId defaults to 0, and openLiveRoom ignores values that are not positive.
        if (requestCode == 4097
                && resultCode == RESULT_OK) {
            if (data != null) {
                long roomId = data.getLongExtra("roomId", 0);
                openLiveRoom(roomId);
            }
        }
    }

    private void openLiveRoom(final long roomId) {
        if (roomId > 0) {
            RoomFeedsLoader.loadRoomStatistic(roomId, new RoomFeedsLoader.SingleCallback<RoomStats>() {
                @Override
                public void onSuccess(RoomStats roomStats) {
                    // The statistics arrive asynchronously, so the dialog is shown only if the
                    // activity is still active.
                    if (isActive()) {
                        LiveResultDialog.Builder builder = new LiveResultDialog.Builder();
                        builder.data = roomStats;
                        builder.create(MainActivity.this).show();
                    }
                }

                @Override
                public void onError(RpcError error) {

                }
            });
        }
    }

    public void onFragmentInteraction(Uri uri) {
    }


    private Fragment createFragment(Tab tab) {

        Fragment fragment = null;
        switch (tab) {
            case LIVE: {
                if (liveFragment == null) liveFragment = new LiveFragment();
                fragment = liveFragment;
            }
            break;
            case CHAT: {
                if (chatFragment == null) chatFragment = new ChatFragment();
                fragment = chatFragment;
            }
            break;
            case USER: {
                if (userFragment == null) userFragment = new MineFragment();
                fragment = userFragment;
            }
            break;
        }
        return fragment;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // After recreation the fragment manager re-attaches existing fragments. Adopting them here
        // keeps createFragment from adding duplicates. Only empty fields are filled.
        if (liveFragment == null && fragment instanceof LiveFragment) {
            liveFragment = (LiveFragment) fragment;
        } else if (chatFragment == null && fragment instanceof ChatFragment) {
            chatFragment = (ChatFragment) fragment;
        } else if (userFragment == null && fragment instanceof MineFragment) {
            userFragment = (MineFragment) fragment;
        }
    }

    private void hideAllFragments(FragmentTransaction transaction) {
        if (liveFragment != null) {
            transaction.hide(liveFragment);
            // setVisible keeps the fragment's own visibility flag in step with the transaction.
            liveFragment.setVisible(false);
        }

        if (chatFragment != null) {
            transaction.hide(chatFragment);
            chatFragment.setVisible(false);
        }

        if (userFragment != null) {
            transaction.hide(userFragment);
            userFragment.setVisible(false);
        }
    }

    public boolean switchFragment(ReportingFragment fragment) {
        boolean ok = true;
        // Returns false for null or for the fragment already shown. switchTab relies on this to
        // skip the tab state update.
        if (fragment == null) {
            ok = false;
        } else if (currentFragment == fragment) {
            ok = false;
        } else {
            try {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                hideAllFragments(ft);

                if (currentFragment != null) {
                    // The outgoing fragment is reported hidden before the new one shows. The first
                    // fragment shown from onCreate is not reported shown here, because there is no
                    // previous fragment.
                    currentFragment.reportHidden();
                }
                // A fragment is added once and afterwards only shown or hidden.
                if (!fragment.isAdded()) {
                    ft.add(R.id.fragment, fragment);
                }
                ft.show(fragment).commit();
                if (currentFragment != null) {
                    fragment.reportShown();
                }
                currentFragment = fragment;
                currentFragment.setVisible(true);
            } catch (Exception e) {
                Logger.error("MainActivity", e.getMessage());
                ok = false;
            }
        }

        return ok;
    }

    void adjustForStatusBar() {
        // A negative top margin equal to the status bar height pulls the content under the status
        // bar. The cast requires the content's parent to be a FrameLayout. A height of 0 changes
        // nothing.
        int h = ScreenUtils.getStatusBarHeight(this);
        if (h > 0) {
            RelativeLayout fragment = this.findViewById(R.id.main_activity_content);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragment.getLayoutParams();
            params.topMargin = -h;
            fragment.setLayoutParams(params);
        }
    }

    @Override
    public void updateUnread(int unread) {
        // Counts of 0 or less are ignored. While the chat tab is selected, no red dot is set.
        if (unread <= 0) return;

        if (selectedTabItem == chatTabItem) {
            //chat tab is current tab.
            if (chatFragment instanceof ChatFragment) {
                chatFragment.refreshData();
            }
        } else {
            chatTabItem.setShowRedDot(true);
        }
    }

    @Override
    public void onShow() {
        if (currentFragment != null) currentFragment.reportShown();
    }

    @Override
    public void onHide() {
        if (currentFragment != null) currentFragment.reportHidden();
    }

    @Override
    public void onForeground() {
        if (currentFragment != null) currentFragment.reportEnter();
    }

    @Override
    public void onBackground() {
        if (currentFragment != null) currentFragment.reportLeave();
    }

    /**
     * user followed.
     */
    @Override
    public void onOtherUserFollowed() {
        // The user tab gets a red dot only when it is not selected. Otherwise the visible fragment
        // is reported shown again.
        if (selectedTabItem == userTabItem) {
            if (userFragment instanceof MineFragment) {
                userFragment.reportShown();
            }
        } else {
            userTabItem.setShowRedDot(true);
        }

    }
}
