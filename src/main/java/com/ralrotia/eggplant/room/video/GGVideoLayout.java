/*
 * A tall video tile variant. It inflates its layout, wires each interactive view to its own
 * onClick, and shows a placeholder image instead of the user info while no member is bound.
 * updateContent fills the cover, name and description for a bound member and starts a
 * follow-status query, and resetContent returns the views to default texts and hidden states. Taps
 * are mapped by view id to VideoEventListener calls.
 */
package com.ralrotia.eggplant.room.video;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.room.core.RoomHelper;

public class GGVideoLayout extends BaseVideoLayout implements View.OnClickListener {

    public GGVideoLayout(Context context) {
        this(context, null);
    }

    public GGVideoLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GGVideoLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_room_video_gg, this);
        videoView = findViewById(R.id.room_video_gg_cloudview);
        videoView.setOnClickListener(this);

        giftArea = findViewById(R.id.room_video_gg_gift_area);
        giftArea.setOnClickListener(this);
        volumeIcon = findViewById(R.id.room_video_gg_micro_img);
        volumeIcon.setOnClickListener(this);
        coverImage = findViewById(R.id.room_video_gg_imgview);
        coverImage.setOnClickListener(this);
        titleView = findViewById(R.id.room_video_gg_title);
        subtitleView = findViewById(R.id.room_video_gg_subtitle);
        idTextView = findViewById(R.id.room_video_id_text_view);
        userInfoContainer = findViewById(R.id.video_user_info_container);
        placeholderImage = findViewById(R.id.video_placeholder_image_view);
        // The placeholder is loaded once here; later code only shows or hides it.
        SafeImageLoader.loadImage(context, R.drawable.room_camera_bg_male, placeholderImage);
        placeholderImage.setOnClickListener(this);
        followButton = findViewById(R.id.room_video_follow_button);
        followButton.setOnClickListener(this);
    }

    /**
     * Height is forced to exactly 1.15 times the width, whatever the parent asked for; a width of
     * 400 gives 460.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // manually set height
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec) * 1.15), MeasureSpec.EXACTLY));
    }

    /**
     * Does nothing without a member. The follow query started at the end is asynchronous, so its
     * answer can override the local check that bindRoom runs right after.
     */
    @Override
    public void updateContent() {
        if (roomItem != null) {

            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
            }
            if (volumeIcon != null) {
                volumeIcon.setVisibility(View.VISIBLE);
            }
            if (null != coverImage) {
                coverImage.setBackgroundColor(Color.BLACK);
                SafeImageLoader.loadImage(getContext(), roomItem.userInfo.getAvatarUri(), coverImage);
            }
            if (titleView != null) {
                titleView.setText(roomItem.userInfo.nickName);
            }
            if (subtitleView != null) {
                // describeUser joins the user's details with a single space.
                subtitleView.setText(RoomHelper.getInstance().describeUser(roomItem.userInfo, " "));
            }

            queryFollowStatus();
        }
    }

    /**
     * Called from unbindRoom. It clears the cover and restores the default title and subtitle so
     * the empty tile never shows the last member.
     */
    @Override
    public void resetContent() {
        if (volumeIcon != null) {
            volumeIcon.setVisibility(View.GONE);
        }
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }
        if (null != coverImage) {
            coverImage.setImageBitmap(null);
            coverImage.setBackgroundColor(getResources().getColor(R.color.cfg_common_tc8));
        }
        if (titleView != null) {
            titleView.setText(R.string.cfg_room_video_gg_def_title);
        }
        if (subtitleView != null) {
            subtitleView.setText(R.string.cfg_room_video_gg_def_subtitle);
        }
        if (followButton != null) {
            followButton.setVisibility(View.GONE);
        }

        if (idTextView != null) {
            idTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateUserInfoVisibility() {
        // INVISIBLE keeps each view's layout space, so swapping the info container and the
        // placeholder does not shift the tile.
        if (roomItem == null) {
            userInfoContainer.setVisibility(INVISIBLE);
            placeholderImage.setVisibility(VISIBLE);
        }
        else {
            userInfoContainer.setVisibility(VISIBLE);
            placeholderImage.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // With no callback set, no tap has any effect, including the mute toggle.
        if (callback == null) return;

        switch (v.getId()) {
            case R.id.room_video_gg_gift_area:
                callback.onVideoClickGiftArea(roomItem);
                break;
            case R.id.room_video_gg_cloudview:
                callback.onVideoClickView(roomItem);
                break;
            case R.id.room_video_gg_micro_img:
                // Mute can be toggled only in the user's own room; the new state reaches the icon
                // first and the callback second.
                if (isSelfRoom()) {
                    setMuted(!muted);
                    callback.onMuteSelfButtonClicked(muted);
                }
                break;
            case R.id.room_video_gg_imgview:
                callback.onVideoClickProfile(roomItem);
                break;
            case R.id.room_video_follow_button:
                // Hidden at once, before the callback performs the follow.
                followButton.setVisibility(GONE);
                callback.onFollowButtonClicked(roomItem);
                break;
            case R.id.video_placeholder_image_view:
                // true marks the tap as coming from the placeholder image.
                callback.onLiveButtonClicked(true);
                break;
        }
    }

}
