/*
 * Shows a user's avatar, name, description line, follow button and voice rings, inflated from a
 * layout into this LinearLayout. Owners fill it with bindUserInfo, restore default texts with
 * resetInfo, and drive the rings with setVoiceActive. The title that resetInfo shows depends on
 * the last value given to setGender. Taps on the avatar and follow button reach onClick, which
 * forwards them to the listener set through setCallback.
 */
package com.ralrotia.eggplant.room.video;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.IconImageView;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.top.VoiceView;
import com.ralrotia.ui.button.HookButton;

public class VideoUserInfoView extends LinearLayout implements View.OnClickListener {
    /**
     * Only 1 selects the first default title in resetInfo; 0 and any other value give the second.
     */
    private int gender = 0;
    public VoiceView voiceView;
    public IconImageView avatarView;
    public TextView titleView;
    public TextView subtitleView;
    public HookButton followButton;

    public VideoUserInfoView(Context context) {
        this(context, null);
    }

    public VideoUserInfoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoUserInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated children directly to this view, so the
        // lookups below find them.
        LayoutInflater.from(getContext()).inflate(com.ralrotia.eggplant.R.layout.layout_room_video_user_info, this);
        voiceView = findViewById(com.ralrotia.eggplant.R.id.room_video_user_voice_view);
        avatarView =  findViewById(com.ralrotia.eggplant.R.id.room_video_user_img_view);
        titleView = findViewById(com.ralrotia.eggplant.R.id.room_video_title);
        subtitleView = findViewById(com.ralrotia.eggplant.R.id.room_video_sub_title);
        followButton = findViewById(com.ralrotia.eggplant.R.id.room_video_follow_button);
        // Both views share this view's onClick, which tells them apart by id.
        avatarView.setOnClickListener(this);
        followButton.setOnClickListener(this);
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * targetInfo is read without a null check, so it must not be null; only the child views are
     * guarded.
     */
    public void bindUserInfo(UserInfo targetInfo) {
        if (null != avatarView) {
            avatarView.loadAvatar(targetInfo);
        }
        if (null != titleView) {
            titleView.setText(targetInfo.nickName);
        }
        if (null != subtitleView) {
            // The description text comes from RoomHelper, which is given a single space as its
            // second argument.
            subtitleView.setText(RoomHelper.getInstance().describeUser(targetInfo, " "));
        }
    }

    /**
     * bindUserInfo never changes followButton's visibility, so after this call the button stays
     * hidden until other code shows it.
     */
    public void resetInfo() {
        if (null != avatarView) {
            avatarView.setImageBitmap(null);
        }
        if(null != titleView){
            if(gender == 1){
                titleView.setText(R.string.cfg_room_video_mm_def_title);
            }else{
                titleView.setText(R.string.cfg_room_video_gg_def_title);
            }
        }
        if (null != subtitleView) {
            subtitleView.setText(R.string.cfg_room_video_def_subtitle);
        }
        if (null != followButton) {
            followButton.setVisibility(GONE);
        }
    }

    public void setVoiceActive(int active) {
        // A level below 5 hides and stops the rings; 5 or more shows them. start() does nothing
        // while running and stop() does nothing when already stopped, so this can be called on
        // every level update. voiceView has no null guard, unlike the other views.
        if (active < 5) {
            voiceView.setVisibility(INVISIBLE);
            voiceView.stop();
        } else {
            voiceView.setVisibility(VISIBLE);
            voiceView.start();
        }


    }

    //回调
    public interface ClickListener {
        void onAvatarClick();
        void onFollowClick();
    }
    private VideoUserInfoView.ClickListener listener ;
    /**
     * Passing null turns taps into no-ops, because onClick returns early when no listener is set.
     */
    public void setCallback(VideoUserInfoView.ClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (null == listener) {
            return;
        }
        // Any id other than the two wired in initViews is ignored.
        switch (v.getId()) {
            case R.id.room_video_follow_button:
                listener.onFollowClick();
                break;
            case R.id.room_video_user_img_view:
                listener.onAvatarClick();
                break;
            default:
                break;
        }
    }
}
