/*
 * A member's video tile: it inflates its own view tree, fills the view fields inherited from
 * BaseVideoLayout, and sends taps on the video, gift area, microphone icon, avatar, placeholder
 * and follow button to the shared callback. updateContent fills the tile from the bound roomItem,
 * resetContent puts back the default texts and hides the live-only views, and
 * updateUserInfoVisibility swaps between the user-info block and a placeholder picture. Its height
 * is tied to its width when measured.
 */
package com.ralrotia.eggplant.room.video;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.room.core.RoomHelper;

public class MMVideoLayout extends BaseVideoLayout implements View.OnClickListener {

    public MMVideoLayout(Context context) {
        this(context, null);
    }

    public MMVideoLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so every instance inflates the layout and assigns the
     * view fields once; title, subtitle, id text and the user-info container get no click
     * listener.
     */
    public MMVideoLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_room_video_mm, this);
        videoView = findViewById(R.id.room_video_mm_cloudview);
        videoView.setOnClickListener(this);
        giftArea = findViewById(R.id.room_video_mm_gift_area);
        giftArea.setOnClickListener(this);
        volumeIcon = findViewById(R.id.room_video_mm_micro_img);
        volumeIcon.setOnClickListener(this);
        coverImage = findViewById(R.id.room_video_mm_imgview);
        coverImage.setOnClickListener(this);
        titleView = findViewById(R.id.room_video_mm_title);
        subtitleView = findViewById(R.id.room_video_mm_subtitle);
        idTextView = findViewById(R.id.room_video_id_text_view);
        userInfoContainer = findViewById(R.id.video_user_info_container);
        placeholderImage = findViewById(R.id.video_placeholder_image_view);
        // The placeholder picture is loaded once here and is then only shown or hidden by
        // updateUserInfoVisibility.
        SafeImageLoader.loadImage(context, R.drawable.room_camera_bg_female, placeholderImage);
        placeholderImage.setOnClickListener(this);
        followButton = findViewById(R.id.room_video_follow_button);
        followButton.setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored: height is always exactly 1.15 times the given
        // width, with the int cast dropping any fraction, so a 400-pixel width gives about 460
        // pixels.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec) * 1.15), MeasureSpec.EXACTLY));
    }

    @Override
    public void updateContent() {
        // With no member bound, nothing changes, so whatever the tile showed before stays.
        if (roomItem == null) {
            return;
        }
        if (volumeIcon != null) {
            volumeIcon.setVisibility(View.VISIBLE);
        }
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
        }
        if(coverImage != null){
            // Opaque black replaces the colour set by resetContent before the avatar image is
            // requested.
            coverImage.setBackgroundColor(0xFF000000);
            SafeImageLoader.loadImage(getContext(), roomItem.userInfo.getAvatarUri(), coverImage);
        }
        if (titleView != null) {
            titleView.setText(roomItem.userInfo.nickName);
        }
        if (subtitleView != null) {
            subtitleView.setText(RoomHelper.getInstance().describeUser(roomItem.userInfo, " "));
        }
        // The follow button is left to the follow-status query; resetContent is the only method
        // here that hides it.
        queryFollowStatus();
    }

    @Override
    public void resetContent() {
        // Undoes updateContent and also hides the follow button and id text, which updateContent
        // never shows.
        if (volumeIcon != null) {
            volumeIcon.setVisibility(View.GONE);
        }
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }
        if(coverImage != null){
            coverImage.setImageBitmap(null);
            coverImage.setBackgroundColor(getResources().getColor(R.color.cfg_common_tc8));
        }
        if (titleView != null) {
            titleView.setText(R.string.cfg_room_video_mm_def_title);
        }
        if (subtitleView != null) {
            subtitleView.setText(R.string.cfg_room_video_mm_def_subtitle);
        }
        if (followButton != null) {
            followButton.setVisibility(GONE);
        }
        if (idTextView != null) {
            idTextView.setVisibility(GONE);
        }
    }

    @Override
    public void updateUserInfoVisibility() {
        // Exactly one of the two views is visible; INVISIBLE keeps its space, so the tile does not
        // reflow when a member arrives or leaves.
        if(roomItem == null) {
            userInfoContainer.setVisibility(INVISIBLE);
            placeholderImage.setVisibility(VISIBLE);
        } else {
            userInfoContainer.setVisibility(VISIBLE);
            placeholderImage.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a callback every tap is dropped, including the microphone, so the local muted
        // flag cannot change.
        if (callback == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.room_video_mm_cloudview:
                callback.onVideoClickView(roomItem);
                break;
            case R.id.room_video_mm_gift_area:
                callback.onVideoClickGiftArea(roomItem);
                break;
            case R.id.video_placeholder_image_view:
                callback.onLiveButtonClicked(false);
                break;
            case R.id.room_video_mm_micro_img:
                // Only in the user's own room does the icon toggle; muted is flipped first, so the
                // callback receives the new state.
                if(isSelfRoom()) {
                    setMuted(!muted);
                    callback.onMuteSelfButtonClicked(muted);
                }
                break;
            case R.id.room_video_mm_imgview:
                callback.onVideoClickProfile(roomItem);
                break;
            case R.id.room_video_follow_button:
                // Hidden before the callback so a second tap cannot reach it; it shows again only
                // through later follow-state updates.
                followButton.setVisibility(GONE);
                callback.onFollowButtonClicked(roomItem);
                break;
        }
    }
}
