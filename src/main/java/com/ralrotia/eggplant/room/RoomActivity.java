/*
 * Drives the live room screen: it builds a RoomButler from the launching intent and the signed-in
 * user, wires the navigation bar, video, comment, bottom and gift views to it, and answers the
 * butler's RoomEventListener callbacks by updating those views and the TRTC session. Joining runs
 * from enterOrCreateRoom to onEnterRoom, which builds the TRTC parameters and calls enterTrtcRoom.
 * Going on or off mic runs through toggleLive and switchRole, which flip the TRTC role between 20
 * and 21. Gift effects, an ice-breaking wheel game kept in sync by game messages, and the profile,
 * invite and kick dialogs all send their actions back through the butler. destroyLiveRoom holds
 * the teardown and runs at most once.
 */
package com.ralrotia.eggplant.room;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.common.base.Strings;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.NumberParser;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.commonutils.SoftKeyboardHelper;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.common.DrawableItem;
import com.ralrotia.eggplant.image.NetworkAlert;
import com.ralrotia.eggplant.mineTab.MyHomePageActivity;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.MemberEvent;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.ping.PingScheduler;
import com.ralrotia.eggplant.ping.PingSender;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.room.bottom.BottomAreaLayout;
import com.ralrotia.eggplant.room.comment.CommentAreaLayout;
import com.ralrotia.eggplant.room.component.DislikeComponent;
import com.ralrotia.eggplant.room.component.LiveButtonComponent;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.dialog.AtDialog;
import com.ralrotia.eggplant.room.dialog.ComplaintDialog;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ConfirmWithCheckDialog;
import com.ralrotia.eggplant.room.dialog.GiftRankDialog;
import com.ralrotia.eggplant.room.dialog.InviteListDialog;
import com.ralrotia.eggplant.room.dialog.LiveListDialog;
import com.ralrotia.eggplant.room.dialog.LivePreviewDialog;
import com.ralrotia.eggplant.room.dialog.ProfileDialog;
import com.ralrotia.eggplant.room.dialog.RoomDebugDialog;
import com.ralrotia.eggplant.room.dialog.RoomUserListDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.room.freelive.FreeLiveView;
import com.ralrotia.eggplant.room.game.GameActionSender;
import com.ralrotia.eggplant.room.game.GameDialog;
import com.ralrotia.eggplant.room.game.GameInfoManager;
import com.ralrotia.eggplant.room.game.GameMessage;
import com.ralrotia.eggplant.room.game.GamePanelView;
import com.ralrotia.eggplant.room.game.InteractiveTask;
import com.ralrotia.eggplant.room.gift.GiftBatcher;
import com.ralrotia.eggplant.room.gift.GiftItem;
import com.ralrotia.eggplant.room.gift.GiftPAGView;
import com.ralrotia.eggplant.room.gift.GiftPanel;
import com.ralrotia.eggplant.room.gift.GiftPresent;
import com.ralrotia.eggplant.room.gift.GiftPresentQueue;
import com.ralrotia.eggplant.room.gift.GiftUser;
import com.ralrotia.eggplant.room.top.RoomNavigationBar;
import com.ralrotia.eggplant.room.video.BaseVideoLayout;
import com.ralrotia.eggplant.room.video.VideoAreaLayout;
import com.ralrotia.eggplant.room.wxguide.WxGuideManager;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.uibase.IconToast;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.ui.AppToast;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.edittext.UIEditText;
import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.List;

public class RoomActivity extends ReportBaseActivity
        implements View.OnClickListener,
        RelationManager.RelationListener,
        RoomEventListener,
        BottomAreaLayout.BottomAreaCallback,
        CommentAreaLayout.CommentClickListener,
        RoomNavigationBar.NavCallback,
        BaseVideoLayout.VideoEventListener {

    // 房间信息管家
    RoomButler roomButler;

    private RoomNavigationBar navigationBar;

    private CommentAreaLayout commentArea;

    BottomAreaLayout bottomArea;

    private VideoAreaLayout videoArea;

    GiftPanel giftPanel;

    private UIButton onStageListButton;
    private UIButton inviteButton;
    private UIButton gamePlayButton;
    private UIButton broadcastButton;
    private DislikeComponent dislikeComponent;
    private LiveButtonComponent liveButtonComponent;

    /**
     * One Lottie view serves every Lottie gift, so starting a new gift animation cancels the one
     * already playing.
     */
    private LottieAnimationView lottieView;
    private GiftPAGView giftPagView;
    /**
     * Created lazily by showGiftPresent on the first gift, because its vertical offset depends on
     * where the video area sits on screen.
     */
    private GiftPresentQueue giftPresentQueue;

    private TRTCCloudListener trtcListener;
    public TRTCCloud mTRTCCloud;
    /**
     * Null until onEnterRoom builds it. toggleLive and updateCloudMixtureParams return early while
     * it is null. The disable branch of toggleLocalVideo and switchRole read it without a check,
     * so they assume the room has already been entered.
     */
    private TRTCCloudDef.TRTCParams trtcParams;

    // 常用配置
    private boolean previewEnabled = true;
    /**
     * None of these settings are assigned anywhere in this class. They act as fixed defaults that
     * enterTrtcRoom and switchRole read when they configure the TRTC session.
     */
    private boolean localViewFillCover = true;
    private boolean localViewRotationEnabled = true;
    private boolean autoStartLocalAudio = true;
    private boolean speakerRoute = true;
    private boolean gSensorEnabled = false;
    private boolean cloudMixEnabled = true;
    private boolean encoderMirrorEnabled = false;
    private int localViewMirrorMode = 0;

    // 本地预览对话框
    private LivePreviewDialog livePreviewDialog;
    // 上麦列表对话框
    private LiveListDialog liveListDialog;

    /**
     * Guard that makes destroyLiveRoom idempotent. onDestroy, onExitRoom and onDestroyRoom all
     * call it, often one after another.
     */
    private boolean roomDestroyed = false;
    /**
     * Starts at -1 so that the first Lottie gift always loads its assets; later plays of the same
     * gift id reuse the loaded composition.
     */
    private long lastGiftAnimationId = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Marks the app as in a room; destroyLiveRoom clears the flag again.
        RoomHelper.getInstance().setInRoom(true);
        pageType = "live_room_page";

        Intent intent = getIntent();
        RoomItem roomItem = intent.getParcelableExtra("roomItem");
        UserInfo myInfo = UserManager.getInstance().userInfo;
        int source = intent.getIntExtra("source", 0);
        // Without a signed-in user the screen finishes before roomButler or any view exists. The
        // null checks in destroyLiveRoom keep the later onDestroy from touching the views and the
        // TRTC instance that were never created.
        if (myInfo == null) {
            finish();
            return;
        }

        // 没有房间信息时，当前用户作为房主创建房间
        RoomMember thatUser = new RoomMember(myInfo);
        ChatRoom chatRoom = null;
        // With no room item, the current user becomes role 1 and enterOrCreateRoom creates a new
        // room. Otherwise a ChatRoom holding only the id is made, the user keeps the role
        // RoomMember gives by default, and the details are loaded afterwards.
        if (roomItem == null) {
            thatUser.role = 1;
        } else {
            chatRoom = new ChatRoom(roomItem.roomId);
        }

        Logger.info("Room", "onCreate:" + thatUser.role);
        roomButler = new RoomButler(this, thatUser, chatRoom, source);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_room);

        // initViews reads roomButler.roomInfo and calls updateRoleView, which reads
        // roomButler.roomUser, so the butler must be built first.
        initViews();

        videoStreams = new ArrayList<VideoStream>();

        // 键盘遮挡处理
        SoftKeyboardHelper.attach(this, bottomArea);
        // TRTC is set up before the room is entered, so that mTRTCCloud already exists when
        // onEnterRoom reaches enterTrtcRoom.
        initTrtcCloud();
        enterOrCreateRoom();
        // 监听事件
        registerRoomListeners();

        // Used only by reportRoomExit to show its guide dialog.
        roomExitHelper = new WxGuideManager();
    }

    public RoomButler getRoomButler() {
        return roomButler;
    }

    public void addVideoStream(VideoStream stream) {
        videoStreams.add(stream);
    }

    public int getVideoStreamCount() {
        return videoStreams.size();
    }

    @Override
    protected void onNetworkChanged(NetworkInfo info) {
        super.onNetworkChanged(info);

        // A null NetworkInfo means there is no active network, so it is treated the same as a
        // disconnected one.
        if (info == null || !info.isConnected()) {
            NetworkAlert.showNetworkErrorDialog(this);
        }
    }

    /**
     * Picks one of three start paths. An owner with no room yet creates one. A known room id loads
     * that room's details. Any other state has nothing to join and leaves at once with reason 6,
     * the same reason used when TRTC setup fails.
     */
    private void enterOrCreateRoom() {
        RoomMember userInfo = roomButler.roomUser;
        ChatRoom roomInfo = roomButler.roomInfo;
        if (userInfo != null && userInfo.role == 1 && roomInfo == null) {
            // 房主创建房间
            roomButler.enterRoom();
        } else if (roomInfo != null) {
            roomButler.loadRoomDetail();
        } else {
            roomButler.leaveRoom(6);
        }
    }

    private void initViews() {
        ChatRoom roomInfo = roomButler.roomInfo;

        navigationBar = findViewById(R.id.room_navbar);
        navigationBar.setCallback(this);
        navigationBar.setRoomInfo(roomInfo);
        // 房间号码的彩蛋：1 秒内连续点击 6 次打开调试窗口
        navigationBar.setOnClickListener(new View.OnClickListener() {
            // Sliding window holding the last six click times. Index 0 is the oldest and the last
            // index is the newest.
            private long[] clickTimes = new long[6];

            @Override
            public void onClick(View v) {
                // Shifts every time one slot toward the front, dropping the oldest, then stores
                // the current click at the end.
                System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();

                // Fires when the oldest of six clicks is within the last second. For example,
                // clicks at 0, 150, 300, 450, 600 and 750 ms leave 0 at the front, and 0 ≥ 750 −
                // 1000, so the dialog opens.
                if (clickTimes[0] >= (SystemClock.uptimeMillis() - 1000)) {
                    // Clearing the window means a seventh quick click does not open a second
                    // dialog; six new clicks are needed.
                    clickTimes = new long[6];
                    new RoomDebugDialog(RoomActivity.this, roomButler.roomInfo, roomButler.roomUser).show();
                }
            }
        });

        videoArea = findViewById(R.id.room_layout_video);
        videoArea.setCallback(this);
        videoArea.setRoomButler(roomButler);

        commentArea = findViewById(R.id.room_layout_comment);
        commentArea.setCallback(this);

        bottomArea = findViewById(R.id.room_layout_bottom);
        bottomArea.setCallback(this);

        giftPanel = findViewById(R.id.room_gift_panel);

        liveButtonComponent = findViewById(R.id.room_component_live_btn);

        // 绑定房主按钮
        onStageListButton = findViewById(R.id.room_role_onstagelist_btn);
        onStageListButton.setOnClickListener(this);
        inviteButton = findViewById(R.id.room_role_invite_btn);
        inviteButton.setOnClickListener(this);

        gamePlayButton = findViewById(R.id.room_role_game_play);
        gamePlayButton.setOnClickListener(this);

        // 不喜欢按钮
        dislikeComponent = findViewById(R.id.room_role_dislike_area);
        // The listener goes on the component's inner button, whose id onClick matches as
        // R.id.room_component_dislike_btn.
        dislikeComponent.button.setOnClickListener(this);

        // 开播按钮
        broadcastButton = findViewById(R.id.room_role_broadcast_btn);
        broadcastButton.setOnClickListener(this);

        lottieView = findViewById(R.id.room_animation_view);

        // PAG 动画
        giftPagView = findViewById(R.id.room_animation_view_pag);

        // Runs last because it sets the visibility of the buttons bound above.
        updateRoleView();
    }

    /**
     * 注册房间事件
     */
    private void registerRoomListeners() {
        // 刷新关系数据
        RelationManager.getInstance().refreshAll();
        // 注册关系监听
        RelationManager.getInstance().addListener(this);
    }

    public VideoAreaLayout getVideoAreaLayout() {
        return videoArea;
    }

    /**
     * 初始化音视频流
     */
    private void initTrtcCloud() {
        // Any failure while creating or configuring the shared TRTC instance makes the user leave
        // with reason 6 instead of staying in a room with no audio or video.
        try {
            // 创建 RTC 事件处理
            trtcListener = new RoomTrtcListener(this);
            // 初始化 RTC
            mTRTCCloud = TRTCCloud.sharedInstance(this);
            // 设置 RTC 事件处理器
            mTRTCCloud.setListener(trtcListener);
            // 使用 SDK 自带的视频采集
            mTRTCCloud.enableCustomVideoCapture(false);
        } catch (Exception e) {
            Logger.error("Room", e.getMessage());
            roomButler.leaveRoom(6);
        }
    }

    /**
     * Maps the room role onto a TRTC role: role 0 enters as audience (21) and every other role as
     * anchor (20). An anchor starts the camera preview and the microphone before entering. Every
     * local view, audio route, mirror and encoder setting is applied before enterRoom, so the
     * session starts with them.
     */
    private void enterTrtcRoom(RoomMember userInfo, TRTCCloudDef.TRTCParams params) {
        // 20：主播，21：观众
        if (userInfo.role == 0) {
            params.role = 21;
        } else {
            params.role = 20;
        }
        // 使用 SDK 自带的视频采集
        mTRTCCloud.enableCustomVideoCapture(false);

        // 默认初始化音量大小评估， 默认间隔 300 ms 回调一次
        updateVolumeEvaluation(true);

        // Only anchors capture. Audience members enter without camera or microphone until
        // switchRole promotes them.
        if (params.role == 20) {
            // 开启采集，设置本地视频渲染相关参数
            toggleLocalVideo(previewEnabled, userInfo);
            // 打开麦克风
            mTRTCCloud.startLocalAudio();
        }

        updateLocalFillMode(localViewFillCover);
        updateLocalRotation(localViewRotationEnabled);
        updateAudioRoute(speakerRoute);
        updateGSensorMode(gSensorEnabled);
        updateEncoderMirror(encoderMirrorEnabled);
        updateLocalMirror(localViewMirrorMode);
        configEncodeParams();

        // enterRoom 进房，带上了角色
        mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_LIVE);
    }

    /**
     * 开关本地音视频预览 （开启或者关闭本地预览画面）
     */
    private void togglePreview(boolean enabled, TXCloudVideoView txCloudVideoView) {
        // With enabled true and a null view nothing happens; with enabled false the view argument
        // is ignored.
        if (enabled) {
            if (txCloudVideoView != null) {
                // 开启本地音视频的预览，第一个参数填写您的 rootView
                mTRTCCloud.startLocalPreview(true, txCloudVideoView);
            }
        } else {
            // 停止本地音视频的预览
            mTRTCCloud.stopLocalPreview();
        }
    }

    /**
     * 设置美颜功能
     */
    private void updateBeauty(boolean enabled) {
        // On gives the smooth style at level 4 for beauty, whitening and ruddiness. Off switches
        // to the nature style with every level at 0.
        if (enabled) {
            // 用于设置视频特效的类型，例如光滑、美白、祛斑等
            // style 美颜风格；beautyLevel 美颜等级；whiteningLevel 美白等级；ruddyLevel 红润等级
            // beautyStyle : BEAUTY_STYLE_SMOOTH（光滑）, BEAUTY_STYLE_NATURE（自然）, BEAUTY_STYLE_PITU（优图）
            mTRTCCloud.setBeautyStyle(TRTCCloudDef.TRTC_BEAUTY_STYLE_SMOOTH, 4, 4, 4);
        } else {
            mTRTCCloud.setBeautyStyle(TRTCCloudDef.TRTC_BEAUTY_STYLE_NATURE, 0, 0, 0);
        }
    }

    /**
     * 开关本地音视频预览 （开启或者关闭本地预览画面）
     */
    private void toggleLocalVideo(boolean enabled, RoomMember userInfo) {
        // Turning on attaches a video slot for the user and starts the local preview in it, or
        // shows a toast if no free slot is left. Turning off stops the preview and frees the slot
        // keyed by this user's numeric TRTC id.
        if (enabled) {
            TXCloudVideoView txCloudVideoView = videoArea.attachVideo(userInfo);
            if (txCloudVideoView != null) {
                // 开启本地音视频的预览，第一个参数填写您的 rootView
                mTRTCCloud.startLocalPreview(true, txCloudVideoView);
            } else {
                AppToast.makeText(userInfo.role + "：无法找到一个空闲的 View 进行预览，本地预览失败。", Toast.LENGTH_SHORT).show();
            }
        } else {
            // 停止本地音视频的预览
            mTRTCCloud.stopLocalPreview();
            // trtcParams.userId is String.valueOf(uid), set in onEnterRoom, so parsing it back
            // gives the uid the video area used when it attached the slot.
            videoArea.detachVideo(NumberParser.parseLong(trtcParams.userId));
        }
    }

    /**
     * Encodes portrait 640×360 video at 15 fps and 600 kbps, the same frame rate the cloud mix in
     * updateCloudMixtureParams uses.
     */
    private void configEncodeParams() {
        // 配置编码参数：
        // TRTC_VIDEO_RESOLUTION_640_360 表示最终编码出的分辨率为 640 * 360
        // TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT 表示以竖屏方式进行编码
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        encParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360;
        encParam.videoFps = 15;
        encParam.videoBitrate = 600;
        encParam.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        mTRTCCloud.setVideoEncoderParam(encParam);

        TRTCCloudDef.TRTCNetworkQosParam qosParam = new TRTCCloudDef.TRTCNetworkQosParam();
        qosParam.controlMode = 1;
        qosParam.preference = 1;
        mTRTCCloud.setNetworkQosParam(qosParam);
    }

    /**
     * 销毁直播间
     */
    public void destroyLiveRoom() {
        // The second and later calls return here, so the shared TRTC instance is destroyed only
        // once.
        if (roomDestroyed) {
            return;
        }
        Logger.info("Room", "destroyLiveRoom");
        roomDestroyed = true;
        // 退出房间
        if (mTRTCCloud != null) {
            // Leaves the TRTC room and drops the listener before the shared instance is destroyed,
            // so that no late callback reaches this activity.
            mTRTCCloud.exitRoom();
            mTRTCCloud.setListener(null);
        }
        if (videoArea != null) {
            videoArea.releaseAll();
        }
        RelationManager.getInstance().removeListener(this);
        // 销毁实例
        TRTCCloud.destroySharedInstance();
        PingScheduler.getInstance().reset();

        RoomHelper.getInstance().setInRoom(false);
        // 停止动画效果
        if (giftPagView != null) giftPagView.stopPlayback();
    }

    /**
     * Only role 1 leaves, with reason 11; for any other role the call does nothing.
     */
    public void onGMExitRoom() {
        if (roomButler.roomUser.role == 1) {
            roomButler.leaveRoom(11);
        }
    }

    /**
     * 关闭直播间
     */
    public void exitRoom(int reason, ResultInfo errorInfo) {
        roomButler.leaveRoomWithError(reason, errorInfo);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the owner buttons, the dislike button and the broadcast toggle bound in
        // initViews.
        int id = v.getId();
        switch (id) {
            case R.id.room_role_onstagelist_btn:
                // 上麦列表
                showLiveListDialog();
                break;
            case R.id.room_role_invite_btn:
                // 进入邀请页面
                showInviteDialog();
                break;
            case R.id.room_component_dislike_btn:
                onGuestKickClicked();
                break;
            case R.id.room_role_game_play:
                onPlayGameClicked();
                break;
            case R.id.room_role_broadcast_btn:
                // The button label holds the broadcast state: showing the "open" text means
                // broadcasting is off. onTurnBroadcast rewrites the label whenever the state
                // changes, so the two stay in sync.
                if (broadcastButton.getText().equals(getResources().getText(R.string.cfg_room_broadcast_open))) {
                    roomButler.openBroadcast();
                } else {
                    roomButler.closeBroadcast();
                }
                break;
        }
    }

    private void muteLocalAudio(boolean enabled) {
        // 设置静音
        mTRTCCloud.muteLocalAudio(enabled);
    }

    /**
     * Does nothing unless the butler reports the room as active, since roomInfo's seats are read
     * just below.
     */
    private void showGiftPanel() {
        if (!roomButler.isRoomActive()) {
            return;
        }

        ChatRoom roomInfo = roomButler.roomInfo;
        RoomMember userInfo = roomButler.roomUser;
        RoomMember receiver = null;

        if (roomInfo.hasRight() && !userInfo.equals(roomInfo.right)) {
            receiver = roomInfo.right;
        } else if (!userInfo.equals(roomInfo.owner)) {
            receiver = roomInfo.owner;
        } else if (roomInfo.hasLeft() && !userInfo.equals(roomInfo.left)) {
            receiver = roomInfo.left;
        }
        openGiftPanel(receiver);
    }

    /**
     * 送礼物逻辑
     *
     * @param receiver 接受者
     */
    private void openGiftPanel(RoomMember receiver) {
        // A user cannot open the panel to gift themselves. A null receiver still opens it, leaving
        // the choice to the panel.
        if (receiver != null && receiver.equals(roomButler.roomUser)) {
            return;
        }
        // Each open installs a new callback, so the batcher and the toast timer below start fresh
        // every time the panel is opened.
        giftPanel.setCallback(new GiftPanel.GiftPanelCallback() {
            private long lastToastTime = 0;
            // Single sends are handed to GiftBatcher. Its onBatchReady then makes one sendGift
            // call with the combo count for the batch.
            private GiftBatcher batcher = new GiftBatcher(new GiftBatcher.BatchListener() {
                // 这里是一个合并送礼的回调
                @Override
                public void onBatchReady(RoomMember receiver, GiftItem gift, int combo) {
                    roomButler.sendGift(receiver, gift, combo);
                }
            });

            // 去充值
            @Override
            public void onRecharge() {
                roomButler.showRechargeDialog(new RoomButler.PayCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onPaySuccess(int code, int balance) {
                        // Only a successful payment updates the panel's balance; cancel and
                        // failure change nothing.
                        giftPanel.setBalance((long) balance);
                    }

                    @Override
                    public void onPayFailed(int error, String message) {

                    }
                });
            }

            // 发送单次礼物
            @Override
            public void onGiftSent(RoomMember receiver, GiftItem gift) {
                // The server send goes through the batcher, but the sender sees the effect at
                // once. onGetSendGift skips senders equal to the current user, so this local
                // effect is not played twice.
                batcher.sendGift(receiver, gift);
                // 并且在本地播放一下礼物动画
                playGiftEffect(roomButler.roomUser, receiver, gift, true);
            }

            // 钱不够
            @Override
            public void onBalanceInsufficient() {
                // Throttles the low-balance dialog. lastToastTime is updated on every call, shown
                // or not, so calls at 0, 800 and 1600 ms show the dialog only the first time,
                // because each later call is less than 1000 ms after the previous one.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastToastTime > 1000) {
                    new ConfirmDialog(RoomActivity.this, "余额不足\n请充值后重新赠送礼物哦～", "知道了", "充值").show(new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            onRecharge();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                lastToastTime = currentTime;
            }

            @Override
            public void onComboFinished(RoomMember receiver, GiftItem gift) {
                // The bottom bar is made INVISIBLE by onPanelHidden and is shown again when a
                // combo ends.
                if (bottomArea != null && bottomArea.getVisibility() != View.VISIBLE) {
                    bottomArea.setVisibility(View.VISIBLE);
                }

                // Reports the finished combo locally. comboCount appears to count from zero, so it
                // is passed as comboCount + 1, the same conversion showGiftPresent uses for its
                // displayed count.
                roomButler.sendGiftLocal(receiver, gift, gift.comboCount + 1);
            }

            @Override
            public void onPanelHidden() {
                if (bottomArea != null) {
                    bottomArea.setVisibility(View.INVISIBLE);
                }
            }
        });
        giftPanel.show();
        // The panel is shown before the gift list arrives. The list is filled in asynchronously,
        // and only if the panel field is still set when it comes back.
        roomButler.loadGiftList(new RoomButler.GiftListCallback() {
            @Override
            public void onGiftsLoaded(List<GiftItem> list) {
                if (giftPanel != null) {
                    // The receivers offered are the room's members without the current user, and
                    // the preselected receiver is passed alongside them.
                    List<RoomMember> options = roomButler.roomInfo.getMembers();
                    options.remove(roomButler.roomUser);
                    giftPanel.setGifts(receiver, options, null, list);
                }
            }
        });
    }

    /**
     * 播放PAG动画
     *
     * @param item 礼物数据
     */
    private void playPagAnimation(GiftItem item) {
        giftPagView.playGift(item);
    }

    /**
     * 播放 Lottie 动画
     */
    private void playLottieAnimation(GiftItem item) {
        try {
            // Listeners are removed before the cancel. Otherwise cancelling the running animation
            // would fire its old onAnimationCancel and hide the view that is about to play the new
            // gift.
            lottieView.removeAllAnimatorListeners();
            lottieView.cancelAnimation();
            if (lottieView.getVisibility() != View.VISIBLE) {
                lottieView.setVisibility(View.VISIBLE);
            }
            // Assets are reloaded only when the gift id changes; repeating the same gift replays
            // the composition already loaded.
            if (lastGiftAnimationId != item.giftId) {
                lastGiftAnimationId = item.giftId;
                // 使用礼物ID定位动画资源
                String filename = "animations/gift_" + item.giftId;
                lottieView.setAnimation(filename + "/data.json");
                lottieView.setImageAssetsFolder(filename + "/images/");
            }
            // Hides the view when the animation ends or is cancelled, so it does not cover the
            // room between gifts.
            lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    lottieView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    lottieView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            lottieView.playAnimation();
        } catch (Exception e) {
            // 播放动画出错时只记录日志
            Logger.error("Room", e.getMessage());
        }
    }

    /**
     * Queues a gift banner and, when the banner starts, writes a matching comment line. When the
     * gift has an icon URL, the line is a DrawableItem with the loaded icon; otherwise it is a
     * plain text MemberEvent.
     */
    private void showGiftPresent(RoomMember sender, RoomMember reciver, GiftItem gift, boolean justNow) {
        if (giftPresentQueue == null) {
            int[] location = new int[2];
            videoArea.getLocationOnScreen(location);
            // 偏移 video-area 高度的一半
            int offsetY = location[1] + videoArea.getMeasuredHeight() / 2;
            giftPresentQueue = new GiftPresentQueue(this, offsetY);
        }

        giftPresentQueue.enqueue(sender, reciver, gift, justNow, new GiftPresent.PresentListener() {

            @Override
            public void onStart() {
                // A gift just sent locally counts as 1; a received gift shows comboCount + 1, so
                // comboCount 2 is displayed as x3.
                int count = (justNow) ? 1 : (gift.comboCount + 1);
                if (!Strings.isNullOrEmpty(gift.iconUrl)) {
                    // Glide loads the icon asynchronously, so the comment is added only once the
                    // bitmap is ready, and it may appear after later comments.
                    com.bumptech.glide.request.target.SimpleTarget t = new com.bumptech.glide.request.target.SimpleTarget<BitmapDrawable>() {
                        @Override
                        public void onResourceReady(BitmapDrawable resource, com.bumptech.glide.request.transition.Transition<? super BitmapDrawable> transition) {
                            DrawableItem item = new DrawableItem(2, sender, reciver.userInfo.nickName, gift.name, resource, count);
                            onCommentUpdated(item);
                        }
                    };
                    com.bumptech.glide.Glide.with(AppContext.getContext()).load(gift.iconUrl).into(t);
                } else {
                    String message = String.format("%s 送给 %s%s x%d", sender.userInfo.nickName, reciver.userInfo.nickName, gift.name, count);
                    MemberEvent comment = new MemberEvent(2, sender, message);
                    onCommentUpdated(comment);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onEnd() {

            }
        });
    }

    /**
     * Chooses the full-screen effect by resType: 1 plays Lottie, 2 plays PAG, 3 plays no effect,
     * and any other value plays Lottie only when hasAnimEffect is set. In every case the gift
     * banner and comment are then queued through showGiftPresent.
     */
    final void playGiftEffect(RoomMember sender, RoomMember reciver, GiftItem gift, boolean justNow) {
        switch (gift.resType) {
            case 1:
                // Lottie 动画
                playLottieAnimation(gift);
                break;
            case 2:
                // PAG 动画
                playPagAnimation(gift);
                break;
            case 3:
                break;
            default:
                // 播放对应的礼物效果
                if (gift.hasAnimEffect) {
                    playLottieAnimation(gift);
                }
                break;
        }


        showGiftPresent(sender, reciver, gift, justNow);
    }

    /**
     * 踢人
     */
    private void onGuestKickClicked() {
        // Targets whoever sits in the left seat, with kick reason 3; the confirmation is left to
        // the butler.
        roomButler.confirmKickDown(roomButler.roomInfo.left, 3);
    }

    /**
     * 上麦列表弹窗
     */
    private void showLiveListDialog() {
        // Stored in a field so that onRoomAnyUserChanged can reload the list while it is showing.
        liveListDialog = new LiveListDialog(this);
        // 展示上麦列表
        liveListDialog.show(roomButler.userList.getOthers(roomButler.roomUser), new LiveListDialog.LiveListCallback() {
            @Override
            public void onUserPullDown(RoomMember roomMember) {
                // 房主将某位嘉宾下麦
                roomButler.confirmKickDown(roomMember, 1);
            }

            @Override
            public void onUserPushUp(RoomMember user) {
                // 房主将某位观众上麦
                if (user.userInfo.gender == 0 && roomButler.roomInfo.hasLeft()) {
                    new ToastMessage(RoomActivity.this, "已有男嘉宾上麦", ToastMessage.ToastType.ERROR).show();
                } else if (user.userInfo.gender == 1 && roomButler.roomInfo.hasRight()) {
                    new ToastMessage(RoomActivity.this, "已有女嘉宾上麦", ToastMessage.ToastType.ERROR).show();
                } else {
                    roomButler.requestPushUpLive(user, 0);
                }
            }
        });

        roomButler.onRechargeResult(0, null);
    }

    //====================================== 游戏部分 =============================================

    private RoomUserState userState;
    private GamePanelView gamePanel;
    private GameDialog gameDialog;

    private GameActionSender gameActionSender;
    private GameInfoManager gameInfoManager;

    /**
     * Created on first use and kept for the life of the activity; onGuestUserOnLive and
     * onGuestUserOffLive both feed it.
     */
    private RoomUserState getGuestGameHelper() {
        if (userState == null) {
            userState = new RoomUserState(roomButler);
        }
        return userState;
    }

    /**
     * 根据房间状态更新游戏入口
     */
    public void updateGameState() {
        // Only role 1 gets the game button, and only while the room is full. Showing it also
        // refetches the game data through resumeGame.
        if (roomButler.roomUser.role == 1) {
            if (roomButler.roomInfo.isFull()) {
                gamePlayButton.setVisibility(View.VISIBLE);
                resumeGame();
            } else {
                gamePlayButton.setVisibility(View.GONE);
            }
        }
        // For every role, a room that is no longer full tears down any game panel and task dialog,
        // since the game needs both seats filled.
        if (!roomButler.roomInfo.isFull()) {
            if (gamePanel != null) {
                removeGamePanel(true);
            }
            if (gameDialog != null) {
                gameDialog.dismiss();
                gameDialog = null;
            }
        }
    }

    /**
     * 玩游戏按钮的回调
     */
    private void onPlayGameClicked() {
        // 游戏面板已展示时，确认后结束游戏
        if (gamePanel != null) {
            // A panel on screen means a game is running, so the button asks to end it; otherwise
            // it goes through the start tip.
            ConfirmDialog dialog = new ConfirmDialog(RoomActivity.this, "确定要结束破冰吗？", "取消", "确定");
            dialog.show(new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    stopGame();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            showGameTip();
        }
    }

    private void showGameTip() {
        // The tip shows while the stored flag is true, which it is by default.
        SharedPreferences sharedPref = AppContext.getApplication().getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE);
        boolean isChecked = sharedPref.getBoolean("ROOM_PLAY_GAME_TIP", true);
        if (isChecked) {
            ConfirmWithCheckDialog dialog = new ConfirmWithCheckDialog(RoomActivity.this, "确定发起破冰游戏吗？\n（需要男女嘉宾都同意才能玩哦！）", "以后不用再提醒我了！", "算了", "确定");
            dialog.show(new ConfirmWithCheckDialog.ConfirmWithCheckCallback() {
                @Override
                public void onConfirm(boolean isChecked) {
                    if (isChecked) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Ticking the "don't remind me" box stores false, so later starts skip the
                        // tip and go straight to startGame.
                        editor.putBoolean("ROOM_PLAY_GAME_TIP", !isChecked);
                        editor.commit();
                    }
                    startGame();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            startGame();
        }
    }

    /**
     * Created on first use; every game action is sent through this one sender.
     */
    private GameActionSender getGameStateHelper() {
        if (gameActionSender == null) {
            gameActionSender = new GameActionSender(roomButler);
        }
        return gameActionSender;
    }

    /**
     * Refetches the game data. It runs when the owner's button appears and again after each wheel
     * selection.
     */
    private void resumeGame() {
        getGameModel().fetchInvestigations();
    }

    private GameInfoManager getGameModel() {
        if (gameInfoManager == null) {
            gameInfoManager = new GameInfoManager();
        }
        return gameInfoManager;
    }

    /**
     * 启动游戏（房主）
     */
    private void startGame() {
        // Does nothing while a panel is open. Otherwise it snapshots the current game data as
        // JSON, draws a random index, and forces the index to 0 when there is no data.
        if (gamePanel == null) {
            String lastJob = getGameModel().toJsonString();
            int resultIndex = getGameModel().drawRandomIndex();
            if (Strings.isNullOrEmpty(lastJob)) {
                resultIndex = 0;
            }
            // The owner shows the panel locally, then sends the same index and JSON. Receivers
            // load that data in onReceiveGameEvent type 1, so every panel shows the same items and
            // lands on the same result.
            showGamePanel(resultIndex);
            gamePlayButton.setText("结束破冰");
            // 发送开始拼手气逻辑
            getGameStateHelper().sendChoice(resultIndex, lastJob);
        }
    }

    /**
     * 停止游戏（房主）
     */
    private void stopGame() {
        // Only acts while a panel exists. It hides the panel with the slide-out animation and then
        // notifies the room through the game sender.
        if (gamePanel != null) {
            // 隐藏游戏界面
            removeGamePanel(true);

            // 发送游戏取消动作
            getGameStateHelper().sendStart();
        }
    }

    /**
     * 开始拼手气
     */
    private void showGamePanel(int resultIndex) {
        // Adds a 348 dp tall panel pinned to the bottom of the room container, then slides it up
        // from one full panel height below over 300 ms.
        final RelativeLayout layout = findViewById(R.id.room_container_view);
        gamePanel = new GamePanelView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 348));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        gamePanel.setLayoutParams(layoutParams);
        layout.addView(gamePanel);

        // 设置角色
        gamePanel.setPanelRole(roomButler.roomUser.role);
        gamePanel.setLotteryResultIndex(resultIndex);
        // 设置抽奖项
        String[] items = getGameModel().getLotteryItems();
        // An empty item array leaves the panel's own items unchanged.
        if (items.length > 0) {
            gamePanel.setLotteryItems(items);
        }
        // 注册一个回调
        gamePanel.setCallback(new GamePanelView.GamePanelCallback() {
            // Besides sending the state change, the local panel marks the current user ready: role
            // 2 sets the GG state and role 3 the MM state. Other roles only send.
            @Override
            public void onStart() {
                // 改变状态
                getGameStateHelper().sendQuit();

                if (roomButler.roomUser.role == 2) {
                    gamePanel.setGGState(GamePanelView.PlayerState.Ready);
                } else if (roomButler.roomUser.role == 3) {
                    gamePanel.setMMState(GamePanelView.PlayerState.Ready);
                }
            }

            @Override
            public void onSelect(int index, String reason) {
                // The panel may have been removed while the wheel was spinning, in which case the
                // selection is ignored.
                if (gamePanel == null) {
                    return;
                }
                InteractiveTask task = getGameModel().getTask(index);
                // The task prompt shows on the panel at once. The task dialog follows 500 ms
                // later, and showGameTask then hides the panel 2000 ms after that.
                gamePanel.setPanelTips(task.getPrompt());
                // 展示对应的弹窗
                ThreadUtils.postDelayed(() -> {
                    showGameTask(task);
                }, 500);
                // 重置游戏数据
                resumeGame();
            }

            @Override
            public void onTimeout() {
                endGameIfReady();
            }
        });
        TranslateAnimation transAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        transAnim.setDuration(300);
        gamePanel.startAnimation(transAnim);

        // Starts the panel's own gift animations once it is in the layout and sliding in.
        gamePanel.playGiftAnimations();
    }

    /**
     * 隐藏游戏面板
     */
    private void removeGamePanel(boolean animate) {
        // Resets the button label whenever a panel is actually being removed, and stops the
        // countdown first so no timeout fires during the exit animation.
        if (gamePanel == null) {
            return;
        }
        if (gamePlayButton != null) {
            gamePlayButton.setText("破冰游戏");
        }
        gamePanel.stopCountdown();

        final RelativeLayout container = findViewById(R.id.room_container_view);
        if (animate) {
            // 隐藏游戏面板时，有个动画
            TranslateAnimation transAnim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
            transAnim.setDuration(300);

            // Keeps a local reference so the animation end removes this panel. The field is
            // cleared only if it still points to it, because a type 1 game event can install a new
            // panel during the 300 ms slide-out.
            final GamePanelView panel = gamePanel;
            gamePanel.startAnimation(transAnim);
            transAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    container.removeView(panel);
                    if (gamePanel == panel) {
                        gamePanel = null;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            // Without animation the panel is removed and the field cleared at once. A type 1 event
            // relies on this before it builds the replacement panel.
            container.removeView(gamePanel);
            gamePanel = null;
        }
    }


    /**
     * 接收到游戏数据
     *
     * @param userInfo 用户信息
     * @param message  游戏数据
     */
    @Override
    public void onReceiveGameEvent(RoomMember userInfo, GameMessage message) {
        // Handles game messages by type. 1 replaces any panel and task dialog with a new panel
        // built from the sent data and index. 2 slides the panel out. 3 marks the sending seat
        // ready and lets the owner start the wheel. 5 starts the wheel. Other types are ignored.
        switch (message.type) {
            case 1:
                if (gamePanel != null) {
                    removeGamePanel(false);
                }
                if (gameDialog != null) {
                    gameDialog.dismiss();
                    gameDialog = null;
                }
                // The data is loaded before showGamePanel reads the lottery items, so this panel
                // matches the owner's.
                getGameModel().fromJsonString(message.gameInfo);
                showGamePanel(message.lotteryIndex);
                break;
            case 2:
                // 隐藏
                removeGamePanel(true);
                break;
            case 3:
                // 修改用户状态（ReadyState）
                if (gamePanel != null) {
                    // Role 2 is shown through the GG state and role 3 through the MM state, the
                    // same mapping the local onStart uses.
                    if (message.userRole == 2) {
                        gamePanel.setGGState(GamePanelView.PlayerState.Ready);
                    } else if (message.userRole == 3) {
                        gamePanel.setMMState(GamePanelView.PlayerState.Ready);
                    }
                    // 双方都准备好后由房主开始转盘
                    endGameIfReady();
                }
                break;
            case 5:
                if (gamePanel != null) {
                    // 开始转盘
                    gamePanel.startLottery();
                }
                break;
        }
    }

    /**
     * 玩家全准备好后，由房主开始转盘
     */
    private void endGameIfReady() {
        // Only the owner starts the wheel, and only when both players are ready. Both call sites
        // run while a panel exists, which this method needs because it reads gamePanel without a
        // null check.
        if (roomButler.roomUser.role == 1 && gamePanel.isBothReady()) {
            getGameStateHelper().sendEnd();
            gamePanel.startLottery();
        }
    }

    /**
     * The panel hides 2000 ms after the task dialog opens, while the dialog stays until the user
     * closes it.
     */
    private void showGameTask(InteractiveTask task) {
        // 2秒后收起游戏面板
        ThreadUtils.postDelayed(this::hideGamePanel, 2000);
        // 展示游戏任务的弹窗
        GameDialog gameDialog = new GameDialog(this, task);
        gameDialog.show(new GameDialog.GameDialogCallback() {
            @Override
            public void onClose() {
                // Clearing the field on close keeps updateGameState and game events from
                // dismissing a dialog that is already gone.
                RoomActivity.this.gameDialog = null;
            }

            @Override
            public String getAnswerText(boolean fromLeft) {
                // Reads the nickname straight from the left or right seat, so both seats must be
                // filled while the dialog is open. updateGameState dismisses it when the room
                // stops being full.
                if (fromLeft) {
                    return roomButler.roomInfo.left.userInfo.nickName;
                }
                return roomButler.roomInfo.right.userInfo.nickName;
            }
        });
        this.gameDialog = gameDialog;
    }

    private void hideGamePanel() {
        removeGamePanel(true);
    }


    //=============================================================================================

    /**
     * 显示邀请列表
     */
    private void showInviteDialog() {
        // 展示邀请列表
        List<RoomMember> options = roomButler.userList.filterByType(0);
        // Offers users of type 0 from the member list; a null or empty result shows a toast
        // instead of an empty dialog.
        if (options == null || options.size() == 0) {
            new ToastMessage(this, "暂无可邀请的用户").show();
        } else {
            InviteListDialog dialog = new InviteListDialog(this, options);
            dialog.show();
            dialog.setCallback(new InviteListDialog.InviteCallback() {
                @Override
                public void onUserItemClick(RoomMember user) {
                    showProfile(user);
                }

                @Override
                public void onReportClick() {

                }

                @Override
                public void onUserInvite(RoomMember user) {
                    // A single invite goes through the same list-based butler call as a confirmed
                    // multi-select.
                    ArrayList<RoomMember> list = new ArrayList<>();
                    list.add(user);
                    roomButler.inviteToLive(list);
                }

                @Override
                public void onInviteConfirm(List<RoomMember> list) {
                    roomButler.inviteToLive(list);
                }
            });
        }
    }

    //============================================================================================

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    public boolean isStatusBarTextDark() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open gift panel; only when none is visible does it leave the room
        // with reason 0.
        if (giftPanel != null && giftPanel.getVisibility() == View.VISIBLE) {
            giftPanel.hide();
            return;
        }
        exitRoom(0, null);
    }

    @Override
    protected void onDestroy() {
        // destroyLiveRoom is guarded, so calling it here after onExitRoom has already run it does
        // nothing.
        super.onDestroy();
        Logger.info("Room", "onDestroy");
        destroyLiveRoom();
    }


    /**
     * Identifies one remote stream by TRTC user id and stream type. A user can appear more than
     * once with different stream types.
     */
    public static class VideoStream {
        public String userId;
        public int streamType;
    }

    private ArrayList<VideoStream> videoStreams;

    /**
     * Linear scan; null entries and entries with a null userId never match.
     */
    public boolean isContainVideoStream(String userId, int streamType) {
        for (VideoStream vStream : videoStreams) {
            if (vStream != null && vStream.userId != null && vStream.userId.equals(userId) && vStream.streamType == streamType) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes only the first entry matching both id and type, and logs the new size; a missing
     * pair is silently ignored.
     */
    public void removeVideoStream(String userId, int streamType) {
        int index = -1;

        for (int i = 0; i < videoStreams.size(); i++) {
            VideoStream vStream = videoStreams.get(i);
            if (vStream != null && vStream.userId != null && vStream.userId.equals(userId) && vStream.streamType == streamType) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            videoStreams.remove(index);
            TXLog.i("RoomActivity", "removeVideoStream " + userId + ", stream " + streamType + ", size " + videoStreams.size());
        }
    }

    /**
     * Builds the cloud mix layout: the local user fills a 368×640 canvas at zOrder 0, and when
     * cloudMixEnabled is set, each tracked stream becomes a 90×160 tile stacked upward from near
     * the bottom. Does nothing before onEnterRoom because it needs the local user id.
     */
    public void updateCloudMixtureParams() {
        if (trtcParams == null) {
            return;
        }
        TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();
        config.appId = 0;
        config.bizId = 0;
        //配置视频合流
        //设置云端混流后的画面分辨率
        config.videoWidth = 360 + 8;
        config.videoHeight = 640;
        config.videoGOP = 1;
        //云端混流后的画面帧率
        config.videoFramerate = 15;
        //云端混流的码率
        config.videoBitrate = 800;

        // 配置音频合流
        //设置云端混流中的音频采样率
        config.audioSampleRate = 48000;
        //设置云端混流中的音频码率
        config.audioBitrate = 64;
        //设置云端混流中的声道数
        config.audioChannels = 1;

        //设置混合中主播及每一路画面的具体参数
        {
            // The local user's stream is the full-canvas background beneath every tile.
            TRTCCloudDef.TRTCMixUser pusher = new TRTCCloudDef.TRTCMixUser();

            pusher.userId = trtcParams.userId;
            pusher.zOrder = 0;
            //主播画面在整个大画面中的显示位置
            pusher.x = 0;
            pusher.y = 0;
            //主播画面的显示宽度
            pusher.width = config.videoWidth;
            //主播画面的显示高度
            pusher.height = config.videoHeight;

            config.mixUsers = new ArrayList<TRTCCloudDef.TRTCMixUser>();
            config.mixUsers.add(pusher);
        }
        if (cloudMixEnabled) {
            TXLog.i("RoomActivity", "updateCloudMixtureParams " + videoStreams.size());
            int index = 0;
            for (VideoStream video : videoStreams) {
                TRTCCloudDef.TRTCMixUser pusher = new TRTCCloudDef.TRTCMixUser();
                pusher.userId = video.userId;
                pusher.streamType = video.streamType;
                // 小画面从底部向上排列：前 3 路在右侧，后 3 路在左侧
                pusher.zOrder = ++index;
                if (index - 1 < 3) {
                    pusher.x = 273;
                    pusher.y = 590 - (index - 1) * 160 - 160;
                    pusher.width = 90;
                    pusher.height = 160;
                }
                else if (index - 1 < 6) {
                    pusher.x = 5;
                    pusher.y = 590 - (index - 1 - 3) * 160 - 160;
                    pusher.width = 90;
                    pusher.height = 160;
                }

                TXLog.i("RoomActivity", "updateCloudMixtureParams userId " + pusher.userId);
                config.mixUsers.add(pusher);
            }
        }
        // 设置混流参数
        mTRTCCloud.setMixTranscodingConfig(config);
    }

    // 设置本地视频填充模式
    private void updateLocalFillMode(boolean enabled) {
        // Fill mode 0 fills the view and crops the edges; fill mode 1 shows the whole frame with
        // black bars.
        if (enabled) {
            // 将本地视频设置成充满全屏
            mTRTCCloud.setLocalViewFillMode(0);
        } else {
            // 将本地视频设置成视频分辨率完整显示，黑边留白
            mTRTCCloud.setLocalViewFillMode(1);
        }
    }

    // 设置本地视频旋转
    private void updateLocalRotation(boolean enabled) {
        if (enabled) {
            mTRTCCloud.setLocalViewRotation(0);
        } else {
            mTRTCCloud.setLocalViewRotation(1);
        }
    }

    // 设置声音路由
    private void updateAudioRoute(boolean enabled) {
        // The speakerRoute default of true sends route 0; false sends route 1.
        if (enabled) {
            mTRTCCloud.setAudioRoute(0);
        } else {
            mTRTCCloud.setAudioRoute(1);
        }
    }

    // 设置编码镜像
    private void updateEncoderMirror(boolean enabled) {
        mTRTCCloud.setVideoEncoderMirror(enabled);
    }

    // 设置本地镜像
    private void updateLocalMirror(int mode) {
        mTRTCCloud.setLocalViewMirror(mode);
    }

    // 设置 gsensor
    private void updateGSensorMode(boolean enabled) {
        if (enabled) {
            mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT);
        } else {
            mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        }
    }

    // 设置声音回调
    private void updateVolumeEvaluation(boolean enabled) {
        // Volume callbacks arrive every 300 ms while enabled; an interval of 0 turns them off.
        if (enabled) {
            mTRTCCloud.enableAudioVolumeEvaluation(300);
        } else {
            mTRTCCloud.enableAudioVolumeEvaluation(0);
        }
    }

    /**
     * 开关远端用户的画面渲染
     */
    public void startSDKRemoteRender(RoomMember user, boolean enabled) {
        // Turning on reuses the video view already attached for this uid, or attaches a new one,
        // then renders the user's stream in it full-fill. With no free view it shows a toast.
        // Turning off only stops the stream and leaves the view attached.
        if (enabled) {
            TXCloudVideoView txCloudVideoView = videoArea.getVideoView(user.uid);
            // 没有的话，需要自己创建一个
            if (txCloudVideoView == null) {
                txCloudVideoView = videoArea.attachVideo(user);
            }
            if (txCloudVideoView != null) {
                // TRTC user ids here are the decimal uid strings, matching the String.valueOf(uid)
                // used for trtcParams in onEnterRoom.
                mTRTCCloud.setDebugViewMargin(String.valueOf(user.uid), new TRTCCloud.TRTCViewMargin(0f, 0f, 0.1f, 0.0f));
                // 远端画面充满全屏
                mTRTCCloud.setRemoteViewFillMode(String.valueOf(user.uid), 0);
                // 将userId用户的画面对接到自己的 TXCloudVideoView 渲染控件上。
                mTRTCCloud.startRemoteView(String.valueOf(user.uid), txCloudVideoView);
            } else {
                AppToast.makeText(user.role + "：无法找到一个空闲的 View 进行预览，本地预览失败。", Toast.LENGTH_SHORT).show();
            }
        } else {
            mTRTCCloud.stopRemoteView(String.valueOf(user.uid));
        }
    }

    /**
     * 开关本地音视频连接
     */
    private void toggleLive(boolean enabled, RoomMember userInfo) {
        // Nothing to toggle before the room is entered. Asking to go live while already anchor
        // (20), or to go off while already audience (21), is a no-op, so repeated callbacks do not
        // restart capture.
        if (trtcParams == null) {
            return;
        }
        if (enabled && trtcParams.role == 20) {
            return;
        }

        if (!enabled && trtcParams.role == 21) {
            return;
        }
        // The target is always the opposite of the current role. Only the move up to anchor needs
        // permissions and a preview; going down switches at once.
        final int targetRole = (trtcParams.role == 20) ? 21 : 20;
        if (targetRole == 20) {
            // 检查主播权限
            RoomHelper.getInstance().checkPermissions(this, new RoomHelper.PermissionCallback() {
                @Override
                public void onResult(boolean isSuccess) {
                    if (isSuccess) {
                        // 直接进行开播准备工作，这里先开启预览
                        livePreviewDialog = new LivePreviewDialog(RoomActivity.this);
                        livePreviewDialog.show(new LivePreviewDialog.PreviewCallback() {
                            @Override
                            public void onCheckChanged(boolean checked) {
                                // 切换美颜
                                updateBeauty(checked);
                            }

                            @Override
                            public void onPreviewReady(TXCloudVideoView target, boolean isBeauty) {
                                // 调整美颜
                                updateBeauty(isBeauty);
                                // 开启预览
                                togglePreview(true, target);
                            }

                            @Override
                            public void onOk(boolean isBeauty) {
                                // 关闭预览
                                togglePreview(false, null);
                                // The preview is stopped first, and the switch runs 100 ms later.
                                // The null check lets onGetPushDownLive cancel a pending switch by
                                // clearing livePreviewDialog in the meantime.
                                ThreadUtils.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (livePreviewDialog != null) {
                                            livePreviewDialog.dismiss();
                                            switchRole(targetRole, userInfo);
                                            livePreviewDialog = null;

                                            // After the switch, the contribution rank is reloaded,
                                            // the dialog's checkbox value is passed on to
                                            // setMicEnabled, and the user's on-air start time is
                                            // recorded.
                                            roomButler.loadContributionRank(1);
                                            roomButler.setMicEnabled(isBeauty);
                                            userInfo.onlineSince = System.currentTimeMillis();
                                        }
                                    }
                                }, 100);
                            }
                        });
                    } else {
                        new ToastMessage(RoomActivity.this, "请授予权限，才能使用直播相关功能", ToastMessage.ToastType.ERROR).show();
                    }
                }
            });
        } else {
            switchRole(targetRole, userInfo);
        }
    }

    /**
     * Moving up to anchor is refused unless the member is admin. Moving down is always allowed.
     */
    private void switchRole(int targetRole, RoomMember userInfo) {
        if (targetRole == 20 && !userInfo.isAdmin()) {
            return;
        }

        if (mTRTCCloud != null) {
            mTRTCCloud.switchRole(targetRole);
        }

        // 记录当前角色
        trtcParams.role = targetRole;

        // Records the new TRTC role before updateRoleView and the capture changes, since
        // toggleLive reads trtcParams.role on the next call.
        updateRoleView();

        // 主播，打开视频和音视频
        if (trtcParams.role == 20) {
            // 在本地的 View 上显示视频
            toggleLocalVideo(true, userInfo);

            // 取消静音
            muteLocalAudio(false);
            // 自动打开麦克风
            if (autoStartLocalAudio) {
                // 开启音频采集并推流
                mTRTCCloud.startLocalAudio();
            }
        } else {
            // 关闭视频
            toggleLocalVideo(false, userInfo);
            // 关闭音频
            mTRTCCloud.stopLocalAudio();
        }
    }

    /**
     * 点击屏幕其他位置隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch down while a UIEditText has focus, a touch outside the bottom bar's
        // visible rectangle hides the keyboard. The event still reaches super, so the touched view
        // handles it normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && v instanceof UIEditText) {
                Rect outRect = new Rect();
                if (bottomArea != null) {
                    bottomArea.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        ((UIEditText) v).hideKeyboard();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    //====================================== Profile 部分 =========================================

    // 根据角色，展示不同的功能
    public void updateRoleView() {
        // Role 1 sees the on-stage list, invite and broadcast buttons; roles 0, 2 and 3 have them
        // hidden. Any other role value leaves their visibility as it was.
        switch (roomButler.roomUser.role) {
            case 1:
                onStageListButton.setVisibility(View.VISIBLE);
                inviteButton.setVisibility(View.VISIBLE);
                broadcastButton.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
                onStageListButton.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);
                broadcastButton.setVisibility(View.GONE);
                break;
            case 0:
                onStageListButton.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);
                broadcastButton.setVisibility(View.GONE);
                break;
        }
        // The dislike and live buttons are refreshed for every role, because their state depends
        // on the seats as well as on the role.
        dislikeComponent.bind(roomButler.roomInfo, roomButler.roomUser);
        liveButtonComponent.refreshState();
    }

    // = 查看个人信息 = //

    private void showProfile(RoomMember userInfo) {
        // Each profile action goes back through the butler or this activity: follow reports its
        // result to the dialog, report opens a complaint dialog of type 0, the icon opens the home
        // page, and present opens the gift panel for that user.
        if (userInfo == null) {
            return;
        }
        ProfileDialog dialog = new ProfileDialog(this, roomButler.roomUser, userInfo, new ProfileDialog.ProfileCallback() {
            @Override
            public void onFollow(RoomMember guestUserInfo, ProfileDialog.FollowCallback callback) {
                roomButler.followUser(guestUserInfo, new RoomButler.FollowCallback() {
                    @Override
                    public void onFollowResult(boolean isSuccess, String tips) {
                        if (callback != null) {
                            callback.onResult(isSuccess, tips);
                        }
                    }
                });
            }

            @Override
            public void onReport(RoomMember guestUserInfo) {
                new ComplaintDialog(RoomActivity.this, guestUserInfo, 0).show(new ComplaintDialog.ComplaintCallback() {
                    @Override
                    public void onConfirm(List<String> items) {
                        roomButler.reportUser(guestUserInfo, items);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onIconClick(RoomMember guestUserInfo) {
                openHomePage(guestUserInfo.uid);
            }

            @Override
            public void onPresentClick(RoomMember guestUserInfo) {
                openGiftPanel(guestUserInfo);
            }

        });
        dialog.show();
        roomButler.onRechargeResult(1, null);
    }

    /**
     * 跳转个人主页
     *
     * @param userId 用户ID
     */
    private void openHomePage(long userId) {
        // The home page is given the uid under the "userID" extra.
        Intent intent = new Intent(this.getActivity(), MyHomePageActivity.class);
        intent.putExtra("userID", userId);
        startActivity(intent);
    }

    @Override
    public void onNavClickProfile(RoomMember userInfo) {
        showProfile(userInfo);
    }

    @Override
    public void onNavClickAction(View view) {
        switch (view.getId()) {
            case R.id.room_nav_close_btn:
                // 关闭房间
                exitRoom(0, null);
                break;
            case R.id.room_nav_follow_btn:
                // 关注房主
                onFollowButtonClicked(roomButler.roomInfo.owner);
                break;
            case R.id.room_nav_num_btn:
                // The remove action in the user list is offered only when the current user owns
                // the room.
                boolean isAdmin = roomButler.roomUser.isOwnerOf(roomButler.roomInfo);
                RoomUserListDialog dialog = new RoomUserListDialog(RoomActivity.this, roomButler.userList.getAll(), isAdmin, new RoomUserListDialog.Callback() {

                    @Override
                    public void onUserClick(RoomMember roomMember) {
                        showProfile(roomMember);
                    }

                    @Override
                    public void onRemoveUser(RoomMember roomMember) {
                        showKickDialog(roomMember);
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * 点击踢人
     *
     * @param roomMember 房间成员
     */
    private void showKickDialog(final RoomMember roomMember) {
        // Reuses the complaint dialog with type 1 and a kick title; the reasons chosen are handed
        // to kickUser.
        ComplaintDialog dialog = new ComplaintDialog(RoomActivity.this, roomMember, 1);
        dialog.setComplaintTitle("踢Ta出房间");
        dialog.setLeftTitle("赶走");
        dialog.show(new ComplaintDialog.ComplaintCallback() {
            @Override
            public void onConfirm(List<String> items) {
                kickUser(roomMember, items);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void kickUser(RoomMember user, List<String> reasons) {
        // Joins the reasons with a trailing separator. For example, ["a", "b"] becomes "a|b|", and
        // an empty list becomes "".
        StringBuffer builder = new StringBuffer();
        for (String reason : reasons) {
            builder.append(reason);
            builder.append("|");
        }
        roomButler.kickUserWithReason(user, 0, builder.toString());
    }

    @Override
    public void onCommentClickProfile(RoomMember userInfo) {
        showProfile(userInfo);
    }

    @Override
    public void onBottomSendMessage(UIEditText input, String content) {
        // Null or empty text is dropped without sending. After a send, the field is cleared and
        // the keyboard hidden.
        if (Strings.isNullOrEmpty(content)) {
            return;
        }
        MemberEvent comment = new MemberEvent(0, roomButler.roomUser, content);
        roomButler.sendComment(comment);
        if (input != null) {
            input.getText().clear();
            input.hideKeyboard();
        }
    }

    @Override
    public void onBottomClickAt(final UIEditText input) {
        int[] location = new int[2];
        input.getLocationOnScreen(location);
        int screenWidth = getWindow().getDecorView().getMeasuredWidth();
        int screenHeight = getWindow().getDecorView().getMeasuredHeight();

        int dialogWidth = DensityUtils.dp2px(this, 180);
        int dialogHeight = DensityUtils.dp2px(this, 140);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        int gapHeight = DensityUtils.dp2px(this, 5);
        // Horizontal offset: for a 1080 px screen, a 540 px dialog and a 36 px margin, xOffset =
        // −((1080 − 540) / 2 − 36) = −234.
        final AtDialog atDialog = new AtDialog(this, dialogWidth, dialogHeight);

        // 弹窗显示在输入框上方
        int xOffset = -(((screenWidth - dialogWidth) / 2) - DensityUtils.dp2px(this, 12));
        // Vertical offset, placing the dialog a 5 dp gap above the input field. For example,
        // screen 2340, dialog 420, status bar 72, field top 2100 and gap 15 give (2340 − 420 − 72)
        // / 2 − (2340 − 2100) − 15 = 924 − 240 − 15 = 669.
        int yOffset = (((screenHeight - dialogHeight - statusBarHeight) / 2) - (screenHeight - location[1])) - gapHeight;
        atDialog.show(roomButler.userList.getOthers(roomButler.roomUser), xOffset, yOffset, new AtDialog.OnUserSelectedListener() {
            @Override
            public void onUserSelected(RoomMember user) {
                atDialog.dismiss();
                // Inserts "@nickname " with a trailing space and moves the cursor to the end, so
                // typing continues after the mention.
                input.setTextAndShowKeyboard("@" + user.userInfo.nickName + " ");
                input.setSelection(input.getText().length());
            }
        });
    }

    @Override
    public void onBottomClickGift() {
        // 打开礼物面板
        showGiftPanel();
    }

    @Override
    public void onBottomClickShare() {
        roomButler.shareRoom();
    }

    @Override
    public void onVideoClickProfile(RoomMember userInfo) {
        showProfile(userInfo);
    }

    @Override
    public void onVideoClickView(RoomMember userInfo) {
        openGiftPanel(userInfo);
    }

    @Override
    public void onVideoClickGiftArea(final RoomMember giftTarget) {
        // The rank dialog opens at once and is filled when the asynchronous load returns, but only
        // if it is still showing. A ranked user who is not in the room gets a new RoomMember built
        // from the rank entry so the profile can still open.
        final GiftRankDialog dialog = new GiftRankDialog(this, giftTarget, new GiftRankDialog.GiftRankCallback() {

            @Override
            public void onItemClick(GiftUser item) {
                RoomMember userInfo = roomButler.userList.get(item.user.userId);
                if (userInfo == null) {
                    userInfo = new RoomMember(item.user);
                }
                showProfile(userInfo);
            }
        });
        dialog.show();
        roomButler.loadGiftRanking(giftTarget, new RoomButler.GiftRankCallback() {
            @Override
            public void onGiftRankLoaded(List<GiftUser> list) {
                if (dialog.isShowing()) {
                    dialog.reloadData(list);
                }
            }
        });
    }

    @Override
    public void onRequestFollowingComplete(boolean isSuccess) {
        videoArea.pauseAll();
        // 从关注中重新获取数据后，再刷新关注按钮
        if (navigationBar != null) {
            navigationBar.updateFollowButton();
        }
    }

    @Override
    public void onRequestFriendsComplete(boolean isSuccess) {

    }

    @Override
    public void onRequestFollowerComplete(boolean isSuccess) {

    }

    @Override
    public void onFollowButtonClicked(RoomMember userInfo) {
        // Follows only a non-null user with a positive uid.
        if (userInfo != null && userInfo.uid > 0) {
            roomButler.followUser(userInfo, new RoomButler.FollowCallback() {
                @Override
                public void onFollowResult(boolean isSuccess, String tips) {
                    if (isSuccess) {
                        IconToast.show("关注成功", IconToast.ToastType.OK);
                        reportRoomExit();
                    } else {
                        IconToast.show("关注失败, 请重试", IconToast.ToastType.ERROR);
                        if (videoArea != null) {
                            videoArea.pauseAll();
                        }
                        if (navigationBar != null) {
                            navigationBar.updateFollowButton();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onLiveButtonClicked(boolean left) {
        // 判断按钮是否展示
        if (liveButtonComponent != null && liveButtonComponent.getVisibility() == View.VISIBLE) {
            // Parses as (gender == 0) == left: a gender 0 user reacts only to the left button, and
            // any other gender only to the right. Admins are excluded, and nothing happens while
            // the live button component is not visible.
            if (!roomButler.roomUser.isAdmin() && roomButler.roomUser.userInfo != null && roomButler.roomUser.userInfo.gender == 0 == left) {
                liveButtonComponent.performAction();
            }
        }
    }

    @Override
    public void onSendGift(RoomMember member, GiftItem item) {

    }

    @Override
    public void onShare() {

    }

    /**
     * Gifts sent by this user already played their effect in onGiftSent, so only other senders'
     * gifts are animated here. The receiver's video info is refreshed in both cases.
     */
    @Override
    public void onGetSendGift(RoomMember sender, RoomMember receiver, GiftItem item) {
        // 显示界面
        if (!sender.equals(roomButler.roomUser)) {

            // 动画效果
            playGiftEffect(sender, receiver, item, false);
        }


        // 更新数据
        videoArea.updateVideoInfo(receiver);
    }

    //= RoomEventListener =

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onMuteSelfButtonClicked(boolean enabled) {
        muteLocalAudio(enabled);
    }

    @Override
    public void onRoomError(@NonNull ResultInfo error) {
        // Error 1000 leaves with reason 3 and keeps the error. 1001 and 1002 are ignored. 1003
        // leaves with reason 9 and no error. Any other code leaves using the code itself as the
        // reason.
        if (error == null) {
            return;
        }
        switch (error.code) {
            case 1000:
                exitRoom(3, error);
                break;
            case 1001:
            case 1002:
                break;
            case 1003:
                exitRoom(9, null);
                break;
            default:
                exitRoom(error.code, error);
                break;
        }
    }

    @Override
    public void onEnterRoom(int from) {
        // Runs once the butler has joined. It refreshes the navigation bar, builds the TRTC
        // parameters, turns beauty on for the owner, binds the live button to butler actions,
        // enters the TRTC room and starts the room ping.
        final RoomMember userInfo = roomButler.roomUser;
        final ChatRoom roomInfo = roomButler.roomInfo;
        final String query = roomInfo.extra;
        final long roomId = roomInfo.roomId;

        navigationBar.setRoomInfo(roomInfo);
        navigationBar.setRecentUsers(roomButler.userList.getAll());

        // The TRTC user id is the uid as a decimal string and the room id is the room's id cast to
        // int. Other code relies on this, for example toggleLocalVideo parsing the id back to a
        // long.
        trtcParams = new TRTCCloudDef.TRTCParams(roomInfo.flags, String.valueOf(userInfo.uid), query, (int) roomId, "", "");

        if (userInfo.isOwnerOf(roomInfo)) {
            // 预览打开美颜
            updateBeauty(true);
            Logger.info("Room", "enterRoom1: roomId-" + roomInfo.roomId + ", userId-" + userInfo.uid);
        } else {
            Logger.info("Room", "enterRoom2: roomId-" + roomInfo.roomId + ", userId-" + userInfo.uid);
        }

        // The live button's four actions map to butler calls; stopping and resuming both go
        // through confirmKickDown, with reasons 2 and 5.
        liveButtonComponent.bind(roomInfo, userInfo, new LiveButtonComponent.ButtonCallback() {

            @Override
            public void onGoLive(int silentLevel) {
                // 申请上麦
                roomButler.applyLive(silentLevel);
            }

            @Override
            public void onStopLive() {
                roomButler.confirmKickDown(userInfo, 2);
            }

            @Override
            public void onFreeLive() {
                roomButler.tryFreeUpLive();
            }

            @Override
            public void onResumeLive() {
                roomButler.confirmKickDown(userInfo, 5);
            }
        });
        updateRoleView();

        // enter room
        enterTrtcRoom(userInfo, trtcParams);

        // Pings carry a single tag holding the room id and are sent every 5000 ms; destroyLiveRoom
        // resets the scheduler.
        List<PingSender.PingTag> tags = new ArrayList<>();
        tags.add(new PingSender.PingTag("1", "" + roomInfo.roomId));
        PingScheduler.getInstance().setArgsList(tags).setIntervalMillis(5000L);
    }

    /**
     * 退出房间
     *
     * @param error 退出原因
     */
    @Override
    public void onExitRoom(int error) {
        // Reason 8 broadcasts that the room no longer exists. Reason 0 from an owner whose room is
        // still active returns the room id as an OK result to the caller.
        if (error == 8) {
            broadcastRoomNotExist();
        } else if (error == 0 && roomButler.isRoomActive() && roomButler.roomUser.isOwnerOf(roomButler.roomInfo)) {
            Intent intent = new Intent();
            intent.putExtra("roomId", roomButler.roomInfo.roomId);
            setResult(RESULT_OK, intent);
        }

        Logger.info("Room", "exit:" + error);
        // Teardown and finish happen for every reason. The guide dialog afterwards is shown only
        // to role 0 users leaving with reason 0 or 1.
        destroyLiveRoom();
        finish();

        if (error == 1 || error == 0) {
            if (roomButler.roomUser.role == 0) {
                reportRoomExit();
            }
        }
    }

    private WxGuideManager roomExitHelper;

    private void reportRoomExit() {
        roomExitHelper.showGuideDialog();
    }

    /**
     * 直播间不存在时发送本地广播
     */
    private void broadcastRoomNotExist() {
        // Needs the room id, so it does nothing before a room is known. Listeners receive it under
        // the "ROOM_NOT_EXIST" action with a "roomID" extra.
        if (roomButler == null || roomButler.roomInfo == null) {
            return;
        }
        Intent intent = new Intent("ROOM_NOT_EXIST");
        intent.putExtra("roomID", roomButler.roomInfo.roomId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroyRoom(int error) {
        destroyLiveRoom();
    }

    // 房间里有用户数量变化
    @Override
    public void onRoomAnyUserChanged() {
        // 更新界面信息
        navigationBar.setRoomInfo(roomButler.roomInfo);
        navigationBar.setRecentUsers(roomButler.userList.getAll());
        // 更新列表
        if (liveListDialog != null && liveListDialog.isShowing()) {
            // Reloads the on-stage list only while it is on screen, with everyone except the
            // current user.
            liveListDialog.reloadData(roomButler.userList.getOthers(roomButler.roomUser));
        }
        liveButtonComponent.refreshState();
    }

    @Override
    public void onGetRefuseInvitation(RoomMember userInfo, int error) {
    }

    //====================================== 连麦部分 =============================================

    @Override
    public void onInviteLive(List<RoomMember> list) {

    }

    @Override
    public void onPushUpLive(int error) {

    }

    @Override
    public void onApplyLive(int error) {
        liveButtonComponent.refreshState();
    }

    @Override
    public void onRefuseInvitation(RoomMember userInfo, int error) {

    }

    @Override
    public void onAgreeInvitation(RoomMember userInfo, int error) {
        // Only error 1 puts the current user on mic and refreshes the live button; other values
        // are ignored here.
        if (error == 1) {
            toggleLive(true, roomButler.roomUser);
            liveButtonComponent.refreshState();
        }
    }

    @Override
    public void onGetInviteLive(RoomMember userInfo) {

    }

    @Override
    public void onGetApplyLive(RoomMember userInfo) {

    }

    @Override
    public void onGetAgreeInvitation(RoomMember userInfo, int error) {

    }

    @Override
    public void onGuestUserOnLive(RoomMember userInfo) {

        // 获取最新的状态
        getGuestGameHelper().dispatchUserType(userInfo);

        updateGameState();
    }

    /**
     * 嘉宾下麦逻辑统一（房主、嘉宾自己）
     *
     * @param userInfo 用户信息
     * @param reason   下麦原因
     */
    @Override
    public void onGuestUserOffLive(RoomMember userInfo, int reason) {
        if (userInfo == null) {
            return;
        }
        // Matches the user against the seats by uid. The left seat goes through leaveLive, the
        // right seat through leaveGuest, and a user in neither seat only triggers the game-state
        // refresh.
        if (roomButler.roomInfo.left != null && roomButler.roomInfo.left.uid == userInfo.uid) {
            getGuestGameHelper().leaveLive(userInfo, reason);
        } else if (roomButler.roomInfo.right != null && roomButler.roomInfo.right.uid == userInfo.uid) {
            getGuestGameHelper().leaveGuest(userInfo, reason);
        }

        updateGameState();
    }

    @Override
    public void onGuestExitRoom(RoomMember userInfo) {
        updateGameState();
    }

    @Override
    public void onPushDownLive(int error) {
        RoomMember userInfo = roomButler.roomUser;
        // Only reasons 2 and 5 take the current user off mic here. The live button and dislike
        // button are refreshed for every reason.
        if (error == 2 || error == 5) {
            toggleLive(false, userInfo);
        }
        liveButtonComponent.refreshState();
        dislikeComponent.bind(roomButler.roomInfo, userInfo);
    }

    @Override
    public void onFreeUpLive(int error, boolean isOwner) {
        // When isOwner is set, the current user goes on mic at once. In every case the video area
        // gets a finish listener that asks the butler to step down when the free session ends.
        if (isOwner) {
            toggleLive(true, roomButler.roomUser);
            liveButtonComponent.refreshState();
        }
        videoArea.setFreeLiveListener(error, new FreeLiveView.FinishListener() {
            @Override
            public void onFinish() {
                roomButler.autoApplyFreeDown();
            }
        });
    }

    @Override
    public void onFreeDownLive() {
        // The end of a free session is handled like being taken off mic with reason 5.
        onGetPushDownLive(5);
    }

    /**
     * 被下麦
     *
     * @param error 错误
     */
    @Override
    public void onGetPushDownLive(int error) {
        // Moves to audience, then dismisses any preview still open. Clearing livePreviewDialog
        // stops a delayed switch that toggleLive's onOk has already posted.
        toggleLive(false, roomButler.roomUser);
        liveButtonComponent.refreshState();

        if (livePreviewDialog != null) {
            livePreviewDialog.dismiss();
            livePreviewDialog = null;
        }
    }

    //====================================== 评论部分 =============================================

    @Override
    public void onCommentUpdated(MemberEvent commentInfo) {
        commentArea.addComment(commentInfo);
    }

    //====================================== 房主部分 =============================================

    @Override
    public void onTurnBroadcast(boolean isOpen) {
        // Updates the button label, which onClick reads back as the current broadcast state.
        if (isOpen) {
            broadcastButton.setText(R.string.cfg_room_broadcast_close);
        } else {
            broadcastButton.setText(R.string.cfg_room_broadcast_open);
        }
    }
}
