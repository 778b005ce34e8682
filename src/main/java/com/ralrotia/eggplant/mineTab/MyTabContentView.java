/*
 * Builds the profile ("mine") tab: it inflates its layout, fills the header with the current
 * user's name, ID, age, height, place and avatar, and fills the menu rows from `UserManager` and
 * `RelationManager` data. Clicks open the matching activity and, for most targets, send a
 * `ReportSender` event. The screen is redrawn from several places: `UserManager` change events,
 * the static `MineTabCallbacks.callback`, and the profile-edit save callback all lead to
 * `refreshUserInfo` and `refreshTableItems`. Relation counts arrive separately through the
 * `RelationListener` callbacks once `refreshAll` completes.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.text.TextUtils;
import com.ralrotia.account.AccountManager;
import com.ralrotia.boot.link.LinkBuilder;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.debug.DebugActivity;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;
import com.ralrotia.eggplant.model.FriendConditionInfo;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.LoginCallbackHolder;
import com.ralrotia.eggplant.userRegister.UserInfoEditActivity;
import com.ralrotia.eggplant.wallet.WalletWebViewActivity;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.imageview.UIImageView;
import com.ralrotia.ui.layout.UILinearLayout;
import com.ralrotia.ui.text.UITextView;

import java.lang.ref.WeakReference;

public class MyTabContentView extends LinearLayout implements View.OnClickListener, RelationManager.RelationListener {
    private MyTabNavigationBar navigationBar;
    private View myPageView;
    private UIImageView faceView;
    private TextView nickNameText;
    private TextView idText;
    private ImageView ageIcon;
    private UILinearLayout ageLayout;
    private TextView ageText;
    private UITextView heightText;
    private UITextView addressText;

    private TextView followingText;
    private TextView followerText;
    private TextView friendText;

    /**
     * Kept as a field, unlike the other menu rows, because `onRequestFriendsComplete` rewrites its
     * subtitle after the friends list loads.
     */
    private MyTabTableItemView friendsItem;

    /**
     * Held weakly so this view does not keep its activity alive; `refreshUserInfo` checks it
     * before loading the avatar.
     */
    private WeakReference<Activity> activityRef;

    public MyTabContentView(Context context) {
        this(context, null);
    }

    public MyTabContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTabContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be an `Activity`; the cast throws `ClassCastException` for any other
        // context. Listeners are registered before the layout is inflated, so a callback arriving
        // during construction could find the view fields still null.
        activityRef = new WeakReference<>((Activity) context);
        initListeners();
        initView(context);
    }

    private void initListeners() {
        RelationManager.getInstance().addListener(this);
        // On any user change, the header and the menu subtitles are redrawn together, since both
        // read `UserManager.userInfo`.
        UserManager.getInstance().setListener(new UserManager.UserChangeListener() {
            @Override
            public void onChanged() {
                refreshUserInfo();
                refreshTableItems();
            }
        });
        // A static hook lets other code redraw this tab; assigning it again replaces any reference
        // held by an earlier instance.
        MineTabCallbacks.callback = this::refresh;
    }

    private void initView(Context context) {
        // Inflates into this view itself, so every `findViewById` below searches this view's
        // children.
        LayoutInflater.from(context).inflate(R.layout.my_tab_content_view, this);

        navigationBar = findViewById(R.id.my_tab_navigationbar);
        myPageView = findViewById(R.id.my_tab_info_my_page);
        faceView = findViewById(R.id.user_face_view_image);
        nickNameText = findViewById(R.id.user_nick_name_text_view);
        idText = findViewById(R.id.user_id_text_view);
        ageIcon = findViewById(R.id.user_age_img_view);
        ageText = findViewById(R.id.user_age_text_view);
        ageLayout = findViewById(R.id.user_age_layout);

        heightText = findViewById(R.id.user_height_text_view);
        addressText = findViewById(R.id.user_address_text_view);

        followingText = findViewById(R.id.following_text_view);
        followerText = findViewById(R.id.follower_text_view);
        friendText = findViewById(R.id.friend_text_view);

        // The header is filled from whatever user data is cached now; `fetchHomePage` below may
        // later trigger `onChanged` to redraw it with fresher data.
        refreshUserInfo();

        faceView.setOnClickListener(this);
        myPageView.setOnClickListener(this);
        findViewById(R.id.my_tab_friend_button).setOnClickListener(this);
        findViewById(R.id.my_tab_fans_button).setOnClickListener(this);
        findViewById(R.id.my_tab_follow_button).setOnClickListener(this);

        // Rows are filled before the relation lists are requested, so the friends subtitle first
        // shows the cached count, for example "共0个好友" on a cold start.
        refreshTableItems();
        initNavigationBar();
        // 刷新用户信息
        UserManager.getInstance().fetchHomePage();
        // 加载好友数据
        loadRelationData();
    }

    private void initNavigationBar() {
        navigationBar.setCallBack(new MyTabNavigationBar.NavigationCallback() {

        });
    }

    /**
     * Reads `userInfo` without a null check, so it assumes `UserManager` always holds a user
     * object when this runs.
     */
    private void refreshUserInfo() {
        UserInfo user = UserManager.getInstance().userInfo;
        nickNameText.setText(user.nickName);
        idText.setText("ID：" + user.userId);
        ageText.setText(String.format("%d", user.getAge()));
        // A height of 0 means none was entered and hides the label; otherwise 175 becomes "175CM".
        if (user.height == 0) {
            heightText.setVisibility(GONE);
        } else {
            heightText.setVisibility(VISIBLE);
            heightText.setText(String.format("%sCM", user.height));
        }

        // Visibility depends only on `city`, so a province with an empty city shows nothing; "广东"
        // plus "深圳" renders as "广东深圳" with no separator.
        if (TextUtils.isEmpty(user.city)) {
            addressText.setVisibility(GONE);
        } else {
            addressText.setVisibility(VISIBLE);
            addressText.setText(String.format("%s%s", user.province, user.city));
        }
        // 男生
        if (user.gender != 1) {
            // Any gender value other than 1, including 0 or unset, gets this blue styling; only 1
            // selects the pink colours and female icon.
            ageLayout.setBackgroundColor(Color.parseColor("#9BD1FF"));
            ageLayout.setGradient_backgroundColor(Color.parseColor("#59B3FF"));
            ageIcon.setImageResource(R.drawable.my_tab_icon_male);
        } else {
            ageLayout.setBackgroundColor(Color.parseColor("#FF94A9"));
            ageLayout.setGradient_backgroundColor(Color.parseColor("#FF6784"));
            ageIcon.setImageResource(R.drawable.my_tab_icon_female);
        }
        // The avatar is loaded only while the activity still exists and is not destroyed, so a
        // late refresh after the screen closes skips the image load.
        Activity activity = activityRef.get();
        if (activity != null && !activity.isDestroyed()) {
            // 加载头像
            SafeImageLoader.loadImage(activity, UserManager.getInstance().userInfo.getAvatarUri(), faceView);
        }

    }

    private void refreshTableItems() {
        // 我的好友
        friendsItem = findViewById(R.id.my_tab_table_friends);
        // All rows are re-labelled on every call; this is cheap and keeps titles and subtitles in
        // step with the latest data.
        friendsItem.setLeftIcon(R.drawable.my_tab_icon_friends);
        friendsItem.setTitle("我的好友");

        // Uses the cached friends list size; `onRequestFriendsComplete` overwrites this text once
        // fresh data arrives.
        friendsItem.setSubTitle("共" + RelationManager.getInstance().friends.size() + "个好友");

        // 个人信息
        String infoSubTitle = "待补充";
        // The subtitle has three states: empty when every field is filled, "可继续完善" when some
        // home-page info exists, and "待补充" when there is none or the user is null.
        UserInfo user = UserManager.getInstance().userInfo;
        if (user != null) {
            if (user.isFullyFilled()) {
                // 全部填写，显示空字符串
                infoSubTitle = "";
            } else if (user.hasHomeInfo()) {
                // 残缺项
                infoSubTitle = "可继续完善";
            } else {
                infoSubTitle = "待补充";
            }
        }
        MyTabTableItemView info = findViewById(R.id.my_tab_table_info);
        info.setLeftIcon(R.drawable.my_tab_icon_info);
        info.setTitle("个人信息");
        info.setSubTitle(infoSubTitle);

        // 征友条件
        String condSubTitle = "待补充";
        // Only a non-null, complete condition clears the hint; a missing condition keeps "待补充".
        FriendConditionInfo condition = UserManager.getInstance().getCondition();
        if (condition != null && condition.isComplete()) {
            condSubTitle = "";
        }
        MyTabTableItemView conditionItem = findViewById(R.id.my_tab_table_condition);
        conditionItem.setLeftIcon(R.drawable.my_tab_icon_condition);
        conditionItem.setTitle("征友条件");
        conditionItem.setSubTitle(condSubTitle);

        // 钱包
        MyTabTableItemView wallet = findViewById(R.id.my_tab_table_wallet);
        wallet.setLeftIcon(R.drawable.my_tab_icon_wallet);
        wallet.setTitle("我的钱包");
        wallet.setSubTitle("");

        // The task-centre and stats rows are only set visible here; for non-matchmaker users they
        // keep whatever visibility the layout gives them.
        if (UserManager.getInstance().userInfo.isMatchMaker()) {
            //任务中心
            MyTabTableItemView task = findViewById(R.id.my_tab_table_task);
            task.setLeftIcon(R.drawable.my_tab_icon_task);
            task.setTitle("任务中心");
            task.setSubTitle("");
            task.setVisibility(VISIBLE);
            task.setOnClickListener(this);

            //开播数据统计
            MyTabTableItemView gmStat = findViewById(R.id.my_tab_gm_online_stat);
            gmStat.setLeftIcon(R.drawable.my_tab_icon_online_stat);
            gmStat.setTitle("开播数据");
            gmStat.setSubTitle("");
            gmStat.setVisibility(VISIBLE);
            gmStat.setOnClickListener(this);
        }

        // 问题和反馈
        MyTabTableItemView feedBack = findViewById(R.id.my_tab_table_feedback);
        feedBack.setLeftIcon(R.drawable.my_tab_icon_feedback);
        feedBack.setTitle("问题和反馈");
        feedBack.setSubTitle("");
        // 设置
        MyTabTableItemView setting = findViewById(R.id.my_tab_table_setting);
        setting.setLeftIcon(R.drawable.my_tab_icon_setting);
        setting.setTitle("设置");
        setting.setSubTitle("");
        // 调试入口不显示
        ((MyTabTableItemView) findViewById(R.id.my_tab_table_debug)).setVisibility(GONE);
        // Listeners are set again on every refresh; re-assigning the same listener has no extra
        // effect.
        friendsItem.setOnClickListener(this);
        info.setOnClickListener(this);
        conditionItem.setOnClickListener(this);
        wallet.setOnClickListener(this);
        feedBack.setOnClickListener(this);
        setting.setOnClickListener(this);
    }

    /**
     * Public entry point used by `MineTabCallbacks` and by the edit-profile save callback.
     */
    public void refresh() {
        refreshUserInfo();
        refreshTableItems();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps a single registration, because the constructor already
        // added this view and a re-attach after detach must add it again.
        RelationManager.getInstance().removeListener(this);
        RelationManager.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops `RelationManager` from updating text views that are no
        // longer on screen.
        RelationManager.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view ID; the friends row and the friends button both open tab 0, but only
        // the row sends a report.
        switch (v.getId()) {
            // 编辑资料
            case R.id.user_face_view_image: {
                openEditProfile();
                ReportSender.send("me_tab_profile_pic_click", null);
            }
            break;

            // 我的好友
            case R.id.my_tab_table_friends: {
                openFriendsPage(0);
                ReportSender.send("me_tab_friends_option_click", null);
            }
            break;
            // 个人信息
            case R.id.my_tab_table_info: {
                openPersonalInfo();
                ReportSender.send("me_tab_personal_option_click", null);
            }
            break;
            // 征友条件
            case R.id.my_tab_table_condition: {
                openConditionInfo();
                ReportSender.send("me_tab_dating_requirement_option_click", null);
            }
            break;
            // 我的钱包
            case R.id.my_tab_table_wallet: {
                openWallet();
                ReportSender.send("me_tab_wallet_option_click", null);
            }
            break;
            // 问题和反馈
            case R.id.my_tab_table_feedback: {
                openFeedback();
                ReportSender.send("me_tab_feedback_option_click", null);
            }
            break;
            // 设置
            case R.id.my_tab_table_setting: {
                openSettings();
            }
            break;

            // 我的好友
            case R.id.my_tab_friend_button: {
                // Tab indices passed to `MyFriendsActivity`: 0 friends, 1 following, 2 followers,
                // matching the three header counters.
                openFriendsPage(0);
            }
            break;
            // 我的关注
            case R.id.my_tab_follow_button: {
                openFriendsPage(1);
            }
            break;
            // 我的粉丝
            case R.id.my_tab_fans_button: {
                openFriendsPage(2);
            }
            break;

            // 我的主页
            case R.id.my_tab_info_my_page: {
                openMyHomePage();
                ReportSender.send("me_tab_view_profile_click", null);
            }
            break;
            case R.id.my_tab_table_debug:
                openDebug();
                break;
            case R.id.my_tab_table_task:
                openTaskCenter();
                ReportSender.send("me_tab_task_center_click", null);
                break;
            case R.id.my_tab_gm_online_stat:
                openOnlineStats();
                break;
            default:
                break;
        }
    }

    public void openEditProfile() {
        Intent editProfileIntent = new Intent(getContext(), UserInfoEditActivity.class);
        editProfileIntent.putExtra("from", "ReEdit");
        // The static callback is set before launch so the edit screen can report a save; only a
        // save (`true`) redraws this tab.
        LoginCallbackHolder.listener = saved -> { if (saved) refresh(); };
        getContext().startActivity(editProfileIntent);
    }

    public void openPersonalInfo() {
        Intent userInfoIntent = new Intent(getContext(), UserInfoActivity.class);
        // The mode is passed as an enum ordinal, so `UserInfoActivity` must map it back with the
        // same `ContentMode` order; the same applies to `openConditionInfo`.
        userInfoIntent.putExtra("contentMode", UserInfoActivity.ContentMode.USER_INFO.ordinal());
        getContext().startActivity(userInfoIntent);
    }

    public void openFriendsPage(int index) {
        Intent friendsIntent = new Intent(getContext(), MyFriendsActivity.class);
        friendsIntent.putExtra("tabIndex", index);
        getContext().startActivity(friendsIntent);
    }

    public void openConditionInfo() {
        Intent userInfoIntent = new Intent(getContext(), UserInfoActivity.class);
        userInfoIntent.putExtra("contentMode", UserInfoActivity.ContentMode.CONDITION_INFO.ordinal());
        getContext().startActivity(userInfoIntent);
    }

    public void openMyHomePage() {
        // 进入我的主页
        UserInfo user = UserManager.getInstance().userInfo;
        Intent intent = new Intent(getContext(), MyHomePageActivity.class);
        // Passes the current user's own ID, so the home-page activity shows this user's page.
        intent.putExtra("userID", user.userId);
        getContext().startActivity(intent);
    }

    public void openSettings() {
        Intent intent = new Intent(getContext(), SettingActivity.class);
        getContext().startActivity(intent);
        // The settings report is sent here rather than in `onClick`, so any caller of
        // `openSettings` also sends it.
        ReportSender.send("me_tab_settings_option_click", null);
    }

    public void openDebug() {
        Intent intent = new Intent(getContext(), DebugActivity.class);
        getContext().startActivity(intent);
    }

    public void openFeedback() {
        Intent intent = new Intent(getContext(), FeedBackActivity.class);
        intent.putExtra("title", "问题反馈");
        // The feedback page is a web URL built from the context; `FeedBackActivity` receives both
        // the URL and its title as extras.
        intent.putExtra("url", LinkBuilder.buildFeedbackUrl(getContext()));
        getContext().startActivity(intent);
    }

    public void openWallet() {
        Intent intent = new Intent(getContext(), WalletWebViewActivity.class);
        getContext().startActivity(intent);
    }

    private void openTaskCenter() {
        //打开任务中心
        Intent intent = new Intent(getContext(), TaskCenterActivity.class);
        getContext().startActivity(intent);
    }

    public void openOnlineStats() {
        //打开Web数据统计
        String statsURL = AccountManager.getInstance().getServerUrl()
                                + "/qiezi_web/html/pushData.html";
        // Starts from the app's current foreground activity instead of this view's context; the
        // stats URL is the account server base plus a fixed page path.
        Activity activity = AppContext.getCurrentActivity();
        Intent intent = new Intent(activity, WebBrowserActivity.class);
        intent.putExtra("url", statsURL);
        activity.startActivity(intent);
    }

    /**
     * 载入关系数据
     */
    public void loadRelationData() {
        // Results come back asynchronously through the three `onRequest…Complete` callbacks below,
        // not through a return value.
        RelationManager.getInstance().refreshAll();
    }

    @Override
    public void onRequestFollowingComplete(boolean success) {
        // On failure the previous count stays shown, not 0; the follower handler behaves the same
        // way.
        if (success) {
            int count = RelationManager.getInstance().followings.size();
            followingText.setText(count + "");
        }
    }

    @Override
    public void onRequestFollowerComplete(boolean success) {
        if (success) {
            int count = RelationManager.getInstance().followers.size();
            followerText.setText(count + "");
        }
    }

    @Override
    public void onRequestFriendsComplete(boolean success) {
        // Unlike the following and follower handlers, this one ignores `success` and always
        // redraws both the friends subtitle and the counter from the current list, for example 3
        // friends gives "共3个好友" and "3".
        int count = RelationManager.getInstance().friends.size();
        String title = "共" + count + "个好友";
        friendsItem.setSubTitle(title);
        friendText.setText(count + "");
    }
}
