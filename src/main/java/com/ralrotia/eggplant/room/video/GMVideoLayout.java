/*
 * A square video tile variant holding only a video view, a gift area, a microphone icon and id
 * text; it forwards gift, video and microphone taps to the callback. Its cover image, title,
 * placeholder and follow button are never assigned, so the base class's null checks skip them.
 */
package com.ralrotia.eggplant.room.video;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;

public class GMVideoLayout extends BaseVideoLayout implements View.OnClickListener {

    public GMVideoLayout(Context context) {
        this(context, null);
    }

    public GMVideoLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GMVideoLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_room_video_gm, this);
        videoView = findViewById(R.id.room_video_gm_cloudview);
        videoView.setOnClickListener(this);

        giftArea = findViewById(R.id.room_video_gm_gift_area);
        giftArea.setOnClickListener(this);
        volumeIcon = findViewById(R.id.room_video_gm_micro_img);
        volumeIcon.setOnClickListener(this);
        idTextView = findViewById(R.id.room_video_id_text_view);
    }

    /**
     * Passing the width spec as the height spec makes the height equal the width, so a 300px-wide
     * tile is 300px tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // ensure it to be a square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Only the video and microphone views change here; the cover and title stay null in this
     * class, so those branches never run.
     */
    @Override
    public void updateContent() {
        if (roomItem != null) {
            if (volumeIcon != null) {
                volumeIcon.setVisibility(View.VISIBLE);
            }
            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
            }
            if (null != coverImage) {
                SafeImageLoader.loadImage(getContext(), roomItem.userInfo.iconUrl, coverImage);
            }
            if (titleView != null) {
                titleView.setText(roomItem.userInfo.nickName);
            }
        }
    }

    /**
     * Does nothing, so after unbindRoom the video and microphone keep their last visibility; the
     * base class still hides the gift avatars and clears the volume icon.
     */
    @Override
    public void resetContent() {

    }

    @Override
    public void onClick(View v) {
        if (callback == null) return;

        switch (v.getId()) {
            case R.id.room_video_gm_gift_area:
                callback.onVideoClickGiftArea(roomItem);
                break;
            case R.id.room_video_gm_cloudview:
                callback.onVideoClickView(roomItem);
                break;
            // Same rule as the tall tile: toggle mute only in the user's own room, update the
            // icon, then report.
            case R.id.room_video_gm_micro_img:
                if (isSelfRoom()) {
                    setMuted(!muted);
                    callback.onMuteSelfButtonClicked(muted);
                }
                break;
        }
    }
}
