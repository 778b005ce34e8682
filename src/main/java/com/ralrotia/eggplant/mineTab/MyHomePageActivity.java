/*
 * Shows another user's profile page: it takes the target id from the "userID" intent extra,
 * fetches the home page data, and lets the viewer follow, unfollow or open a chat. The profile
 * response is posted back to the UI thread, where handleProfileResponse sets followState, the
 * header avatar, the content view and userInfo. followState is the shared state: the bottom button
 * label, the menu's button state, the chat check and the reported is_followed flag all read it,
 * and follow and unfollow successes move it between the four relation values. The bottom button's
 * label text decides which action a click runs.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.google.common.base.Strings;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.uibase.IconToast;
import com.ralrotia.report.EventReporter;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.ReportSender;
import com.ralrotia.route.DMRouter;
import com.ralrotia.ui.button.UIButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import bellenor.FcgiUserprofile;
import bellenor.QzUserComm;

public class MyHomePageActivity extends ReportBaseActivity {
    /**
     * Built from the response's user info in handleProfileResponse; openChat passes it to the chat
     * route, so it holds data only after a successful profile fetch.
     */
    private UserInfo userInfo;
    /**
     * Target profile id; it is 0 when the intent carries no "userID" extra, which loadUserProfile
     * rejects.
     */
    private long userId;

    private ImageView headerImage;
    private MyHomePageContentView contentView;
    private UIButton bottomButton;
    private Button menuButton;

    // 当前用户关注状态: 0 互不关注, 1 已关注对方, 2 对方已关注我, 3 互相关注
    private int followState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_home_page);

        // A missing extra yields 0, which loadUserProfile treats as a parameter error, so nothing
        // is fetched.
        userId = getIntent().getLongExtra("userID", 0);
        // pageType and dataList are not declared in this class, so they are inherited from
        // ReportBaseActivity. They tag reports with this page and the viewed profile id.
        pageType = "profile";
        dataList = Arrays.asList(new EventReporter.EventParam("profile_id", userId + ""));

        final Button backButton = findViewById(R.id.homepage_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        menuButton = findViewById(R.id.homepage_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        PullToZoomScrollViewEx scrollView = findViewById(R.id.scroll_view);

        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated without a parent because PullToZoomScrollViewEx takes it as the zoomable
        // header; headerImage inside it later receives the avatar.
        View zoomView = mInflater.inflate(R.layout.homepage_view_header, null, false);
        headerImage = zoomView.findViewById(R.id.header_image_view);
        scrollView.setZoomView(zoomView);

        // The content view casts this activity to Activity when it inflates its pages, so it must
        // be built with an Activity context.
        MyHomePageContentView view = new MyHomePageContentView(this);
        scrollView.setScrollContentView(view);
        contentView = view;

        bottomButton = findViewById(R.id.homepage_bottom_button);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomButtonClick();
            }
        });

        // 数据来源于后台接口

        loadUserProfile();

        adjustContentTopMargin();
    }

    /**
     *  顶部有偏移时，把内容区往上移动相应的距离
     */
    void adjustContentTopMargin(){
        // Example: an offset of 60 gives a topMargin of -60, which pulls the content region up 60
        // pixels. An offset of 0 or less leaves the layout untouched.
        int offset = ScreenUtils.getTopOffset(this);
        if(offset > 0){
            RelativeLayout rl = findViewById(R.id.homepage_content);
            // The cast assumes the content region's parent is a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)rl.getLayoutParams();
            layoutParams.topMargin = -offset;
            rl.setLayoutParams(layoutParams);
        }
    }

    /**
     * 加载用户资料
     */
    private void loadUserProfile() {

        // A non-positive id stops here with an error toast, so no callback fires and the page
        // keeps its layout defaults.
        if (userId <= 0) {
            Activity activity = AppContext.getTopActivity();
            ToastMessage toastMessage = new ToastMessage(activity, "参数错误", ToastMessage.ToastType.ERROR);
            toastMessage.show();
            return;
        }

        // Both callbacks hop to the UI thread through ThreadUtils because the handlers update
        // views.
        UserInfoService.fetchHomePage(UserManager.getInstance().userInfo, userId, new UserInfoService.HomePageCallback() {
            @Override
            public void onSuccess(final FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleProfileResponse(rsp);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadError();
                    }
                });
            }
        });
    }

    private void showLoadError(){
        String message = "数据拉取失败，请重试";
        // The network check only chooses the message text; no retry is started here.
        if(!NetworkUtils.isNetworkAvailable(this)){
            message = "网络异常，请检查网络";
        }
        Activity activity = AppContext.getTopActivity();
        ToastMessage toastMessage = new ToastMessage(activity, message, ToastMessage.ToastType.ERROR);
        toastMessage.show();
    }

    private void handleProfileResponse(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp){
        int userRelation = rsp.getUserRelation();
        // Follow state is applied first, so the bottom button and menu reflect the relation before
        // the content is bound.
        setFollowState(userRelation);

        QzUserComm.QZUserInfo userInfo = rsp.getUserInfo();

        loadAvatar(userInfo);
        contentView.setContentInfo(rsp);

        this.userInfo = UserInfo.fromQZUserInfo(userInfo);
    }

    private void loadAvatar(QzUserComm.QZUserInfo userInfo){
        String iconUrl = userInfo.getIconUrl();

        Activity activity = AppContext.getTopActivity();

        // A remote icon is loaded only while the top activity exists and is not destroyed. When
        // Strings.isNullOrEmpty(iconUrl) is true, the bundled default image is used instead.
        if(!Strings.isNullOrEmpty(iconUrl)){
            if(activity != null && !activity.isDestroyed()){
                SafeImageLoader.loadImage(activity, iconUrl, headerImage);
            }
        } else {
            SafeImageLoader.loadImage(activity, R.drawable.avatar_default_image, headerImage);
        }
    }

    private void showMenu(){
        BottomOptionDialog dialog = new BottomOptionDialog(this);
        dialog.show();

        // States 1 and 3 are the ones where the viewer follows the other user; the dialog state
        // arguments 0 and 3 are passed as they stand. The dialog's confirm action always
        // unfollows.
        if (followState == 3 || followState == 1){
            dialog.setButtonState(0);
        } else {
            dialog.setButtonState(3);
        }

        dialog.setListener(new BottomOptionDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                unfollowUser();
            }
        });
    }

    private boolean isSelfProfile(){
        // Compares the logged-in user's id with the viewed id; equal ids hide the bottom button in
        // setFollowState.
        return UserManager.getInstance().userInfo.userId == this.userId;
    }

    private void setFollowState(int userRelation){

        followState = userRelation;

        // Your own profile has no bottom button. States 0 and 2 offer "关注". States 1 and 3 offer
        // chat and reveal the menu button, as a successful follow also does.
        if(isSelfProfile()){
            bottomButton.setVisibility(View.GONE);

        } else if (userRelation == 0 || userRelation == 2) {
            bottomButton.setText("关注");
            bottomButton.setState(0);

        } else {
            bottomButton.setText("发私信");
            bottomButton.setState(0);

            menuButton.setVisibility(View.VISIBLE);
        }
    }

    private void onBottomButtonClick(){
        // Dispatch goes by the label text, so the strings set in setFollowState and in the follow
        // callbacks must match these exactly. Any other label does nothing.
        String text = bottomButton.getText();
        if(text.equals("关注")){
            followUser();
        } else if(text.equals("发私信")){
            openChat();
        }
    }

    /**
     * 添加关注
     */
    private void followUser(){
        ReportSender.send("profile_follow_button_click", buildReportParams());

        // On success the state moves from 0 to 1 or from 2 to 3, and other states stay as they
        // are. For example, a viewer already followed by the other user (2) becomes mutual (3),
        // which lets openChat through.
        RelationManager.getInstance().follow(userId, new FollowApi.FollowCallback() {
            @Override
            public void onSuccess() {
                if(followState == 0){
                    followState = 1;

                } else if(followState == 2){
                    followState = 3;
                }

                IconToast.show("关注成功", IconToast.ToastType.OK);

                bottomButton.setText("发私信");
                bottomButton.setState(0);

                menuButton.setVisibility(View.VISIBLE);

                ReportSender.send("profile_follow_success", buildReportParams());
            }

            @Override
            public void onFailure(int errcode, String msg) {
                // A non-empty server message replaces the default text.
                String message = "关注失败, 请重试";
                if(!Strings.isNullOrEmpty(msg)){
                    message = msg;
                }
                IconToast.show(message, IconToast.ToastType.ERROR);

                Map params = buildReportParams();
                params.put("error_code", "" + errcode);
                ReportSender.send("profile_follow_fail", params);
            }
        });
    }

    private void unfollowUser(){

        ReportSender.send("profile_unfollow_confirm", buildReportParams());

        long[] ids = {userId};
        // On success this reverses the follow transitions, 1 to 0 and 3 to 2. It resets the label
        // to "关注" so the next click follows again, and it asks RelationManager to refresh.
        FollowApi.unfollowUsers(UserManager.getInstance().userId, ids, new FollowApi.FollowCallback() {
            @Override
            public void onSuccess() {
                // 添加关注按钮
                if(followState == 1) {
                    followState = 0;

                } else if(followState == 3){
                    followState = 2;
                }

                IconToast.show("取消关注成功", IconToast.ToastType.OK);

                bottomButton.setText("关注");
                bottomButton.setState(0);

                RelationManager.getInstance().refreshAll();

                ReportSender.send("profile_unfollow_success", buildReportParams());
            }

            @Override
            public void onFailure(int errcode, String msg) {
                IconToast.show("取消关注失败, 请重试", IconToast.ToastType.ERROR);

                Map params = buildReportParams();
                params.put("error_code", "" + errcode);

                ReportSender.send("profile_unfollow_fail", params);
            }
        });
    }

    private Map buildReportParams(){
        Map params = new HashMap();
        // is_followed tells whether the other user follows the viewer: true for states 2 and 3,
        // false for 0 and 1. Values are stored as strings, for example "true".
        if (followState == 2 || followState == 3){
            params.put("is_followed", "" + true);
        } else {
            params.put("is_followed", "" + false);
        }
        return params;
    }

    /**
     *  打开聊天界面
     */
    private void openChat(){
        // State 1 means only the viewer follows, so the chat is refused with an alert. State 3
        // opens the chat route with userInfo and fromType 4.
        if(followState == 1){
            IconToast.show("需要相互关注才能发私信哦！", IconToast.ToastType.ALERT);
        } else {
            DMRouter.getInstance().build("chat").withObject("userInfo", (Parcelable) userInfo).withValue("fromType", 4).jump();
        }
    }
}
