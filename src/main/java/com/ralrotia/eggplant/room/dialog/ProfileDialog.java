/*
 * Shows a bottom-anchored profile card for a room member: avatar, name, a description line, and
 * buttons to follow, send a present or report. When the viewer (owner) and the shown member
 * (toRoomUser) are both present and not equal, the follow button starts in a pending state while
 * RelationManager is asked for the current relation, and the answer sets its text and state. Any
 * action is handed to ProfileCallback. The follow action goes through the caller and reports back
 * through FollowCallback, which updates the button. Present, avatar and report taps dismiss the
 * dialog before calling the callback. If either member is null, or they are equal, the action
 * controls are hidden.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;

public class ProfileDialog extends UIDialog implements View.OnClickListener {

    private RoomMember owner;
    private RoomMember toRoomUser;

    private UIButton followBtn;
    private UIButton presentBtn;

    private ImageView metalImgView;
    private UIImageView iconImgView;

    private ProfileCallback callback;

    private TextView nameTextView;
    private TextView infoTextView;
    private TextView reportTextView;

    /**
     * The two members and the callback are fixed at construction. A null callback makes every tap
     * a no-op.
     */
    public ProfileDialog(Context context, RoomMember owner, RoomMember toRoomUser, ProfileCallback callback) {
        super(context);
        this.owner = owner;
        this.toRoomUser = toRoomUser;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        followBtn = findViewById(R.id.room_dialog_profile_follow_btn);
        followBtn.setText(R.string.cfg_room_profile_follow);
        followBtn.setOnClickListener(this);

        presentBtn = findViewById(R.id.room_dialog_profile_present_btn);
        presentBtn.setOnClickListener(this);

        metalImgView = findViewById(R.id.room_dialog_profile_medal);
        iconImgView = findViewById(R.id.room_dialog_profile_icon);
        iconImgView.setOnClickListener(this);

        nameTextView = findViewById(R.id.room_dialog_profile_name);
        infoTextView = findViewById(R.id.room_dialog_profile_info);
        reportTextView = findViewById(R.id.room_dialog_profile_report);
        reportTextView.setOnClickListener(this);

        if (owner != null && toRoomUser != null){
            // Viewing oneself hides follow, present and report, and skips the relation query.
            if (owner.equals(toRoomUser)){
                followBtn.setVisibility(View.GONE);
                presentBtn.setVisibility(View.GONE);
                reportTextView.setVisibility(View.GONE);
            } else {
                presentBtn.setVisibility(View.VISIBLE);
                // State 2 is held until the relation query answers. On error the button returns to
                // state 0 with the follow text.
                followBtn.setState(2);
                // 查询与目标成员的关注关系
                RelationManager.getInstance().fetchRelation(toRoomUser.uid, new FollowApi.RelationCallback() {
                    @Override
                    public void onError(int errCode, String reason) {
                        followBtn.setText(R.string.cfg_room_profile_follow);
                        followBtn.setState(0);
                        if (!Strings.isNullOrEmpty(reason)) {
                            new ToastMessage(getContext(), reason, ToastMessage.ToastType.ERROR).show();
                        }
                    }

                    @Override
                    public void onRelation(RelationManager.RelationType state) {
                        // Both FOLLOWING and FRIEND count as already followed. Any other relation
                        // leaves the follow action available.
                        if (state == RelationManager.RelationType.FOLLOWING ||
                                state == RelationManager.RelationType.FRIEND ) {
                            followBtn.setText(R.string.cfg_room_profile_follow_already);
                            followBtn.setState(3);
                        } else {
                            followBtn.setText(R.string.cfg_room_profile_follow);
                            followBtn.setState(0);
                        }
                    }
                });
            }
        } else {
            followBtn.setVisibility(View.GONE);
            presentBtn.setVisibility(View.GONE);
            reportTextView.setVisibility(View.GONE);
        }

        if (toRoomUser != null){
            // The medal view ends up hidden whatever medalType is.
            if (toRoomUser.userInfo.medalType == 1){
                metalImgView.setVisibility(View.GONE);
            } else {
                metalImgView.setVisibility(View.GONE);  // 勋章暂不显示
            }

            SafeImageLoader.loadImage(getContext(), toRoomUser.userInfo.getAvatarUri(), iconImgView);
            nameTextView.setText(toRoomUser.userInfo.nickName);
            // describeUser builds the info line with "|" as its separator.
            infoTextView.setText(RoomHelper.getInstance().describeUser(toRoomUser.userInfo, "|"));
        }
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_dialog_profile;
    }

    @Override
    public void show() {
        // Overriding show() means every way of displaying this dialog gets bottom gravity, a lift
        // by the navigation bar height and no dimmed background.
        Window window = getWindow();
        WindowManager.LayoutParams lpWin = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lpWin.y = ScreenUtils.getNavigationBarHeight();
        window.setAttributes(lpWin);
        // 去掉背景变暗效果
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (callback == null) return;

        switch (v.getId()){
            case R.id.room_dialog_profile_follow_btn:
                // The button text decides whether following is offered. Once the text switches to
                // the already-followed string, taps on the button do nothing.
                if (followBtn.getText().equals(getContext().getResources().getText(R.string.cfg_room_profile_follow)))
                    callback.onFollow(toRoomUser, new FollowCallback() {
                        @Override
                        public void onResult(boolean success, String reason) {
                            if (success){
                                followBtn.setText(R.string.cfg_room_profile_follow_already);
                                followBtn.setState(3);
                            } else {
                                // An empty or null reason is replaced with a generic retry message
                                // before it is shown.
                                if (Strings.isNullOrEmpty(reason)) reason = "关注失败, 请重试";
                                new ToastMessage(getContext(), reason, ToastMessage.ToastType.ERROR).show();
                            }
                        }
                    });
                break;

            case R.id.room_dialog_profile_present_btn:
                // These three actions close the dialog first, then notify the callback.
                dismiss();
                callback.onPresentClick(toRoomUser);
                break;

            case R.id.room_dialog_profile_icon:
                dismiss();
                callback.onIconClick(toRoomUser);
                break;

            case R.id.room_dialog_profile_report:
                dismiss();
                callback.onReport(toRoomUser);
                break;
        }
    }

    public interface ProfileCallback{
        void onPresentClick(RoomMember toRoomUser);

        void onIconClick(RoomMember toRoomUser);

        /**
         * The implementer performs the follow and must report the outcome through the given
         * FollowCallback so the button can update.
         */
        void onFollow(RoomMember toRoomUser, FollowCallback callback);

        void onReport(RoomMember toRoomUser);
    }

    public interface FollowCallback {
        void onResult(boolean isSuccess, String desc);
    }
}
