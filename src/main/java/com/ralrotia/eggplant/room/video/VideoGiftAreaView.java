/*
 * Shows up to three contributor avatars in a gift area. The first goes in a middle slot that
 * carries the crown view, and the others go in side slots. loadContributors asks UserInfoCache for
 * the users with the given ids and, once they arrive, calls showContributors on the main thread.
 * showContributors sets slot visibility, the middle slot's right margin and the avatar images
 * according to how many users came back. hideSlots hides all three slot containers without
 * touching the gift area itself.
 */
package com.ralrotia.eggplant.room.video;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.ui.base.DisplayUtils;
import com.ralrotia.ui.imageview.UIImageView;

import java.util.ArrayList;
import java.util.List;

public class VideoGiftAreaView extends LinearLayout implements View.OnClickListener {

    public VideoGiftAreaView(Context context) {
        this(context, null);
    }

    public VideoGiftAreaView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoGiftAreaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view, so every id below is looked up inside it.
        // giftArea is null-checked by the public entry points.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_room_video_gift_view, this);

        // 礼物相关
        giftArea = findViewById(R.id.room_video_gg_gift_area);
        // Only the middle slot gets a crown view; the left and right slots pass null.
        middleSlot = new GiftSlot(
                findViewById(R.id.room_video_gift_middle_container),
                findViewById(R.id.room_video_gift_middle_icon),
                findViewById(R.id.room_video_gift_middle_contribution),
                findViewById(R.id.crown_gold_image_view));
        // The list holds all three slots so hideSlots can loop over them.
        slots.add( middleSlot);

        leftSlot = new GiftSlot(
                findViewById(R.id.room_video_gift_left_container),
                findViewById(R.id.room_video_gift_left_icon),
                findViewById(R.id.room_video_gift_left_contribution),
                null);
        slots.add(leftSlot);

        rightSlot = new GiftSlot(
                findViewById(R.id.room_video_gift_right_container),
                findViewById(R.id.room_video_gift_right_icon),
                findViewById(R.id.room_video_gift_right_contribution),
                null);
        slots.add(rightSlot);
    }

    private static class GiftSlot {
        private final View container;
        private final UIImageView icon;
        private final TextView contribution;
        private final ImageView crown;

        private GiftSlot(View giftContainerView, UIImageView giftIconView, TextView giftContributionView, ImageView crownView) {
            container = giftContainerView;
            icon = giftIconView;
            contribution = giftContributionView;
            crown = crownView;
            // Every slot starts with its contribution text hidden, and nothing in this class shows
            // it again.
            contribution.setVisibility(GONE);
        }
    }

    private final ViewGroup giftArea;
    private final GiftSlot leftSlot;
    private final GiftSlot middleSlot;
    private final GiftSlot rightSlot;
    private final List<GiftSlot> slots = new ArrayList<>();

    public void loadContributors(List<Long> queryList) {
        // Null or empty input, or a missing gift area, ends early and no lookup is made.
        if (null == giftArea || null == queryList || queryList.size() == 0) {
            return;
        }

        UserInfoCache.getInstance().loadUsers(queryList, new UserInfoCache.UserInfoCallback() {
            @Override
            public void onUsersLoaded(List<UserInfo> aListResult) {
                // The result is posted to the main thread before any view is touched, since
                // Android views may only be changed there.
                AsyncTasks.runOnMainThread(() -> showResult(aListResult));
            }

            private void showResult(List<UserInfo> aListResult) {
                showContributors(aListResult);
            }

            @Override
            public void onLoadError(int rescode, String resMsg) { }
        });
    }

    public void showContributors(List<UserInfo> contributors) {
        if (null == contributors) {
            return;
        }

        // An empty list hides the gift area but keeps its space. None of the branches below match
        // zero, so the slots stay as they were.
        if (contributors.size() > 0) {
            giftArea.setVisibility(VISIBLE);
        } else {
            giftArea.setVisibility(INVISIBLE);
        }

        // With one contributor, the side slots leave the layout and the middle slot's right margin
        // is cleared, so it is not offset.
        if (contributors.size() == 1) {
            leftSlot.container.setVisibility(GONE);
            rightSlot.container.setVisibility(GONE);

            middleSlot.container.setVisibility(VISIBLE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) middleSlot.container.getLayoutParams();
            params.rightMargin = 0;

            // Each icon is cleared before its load starts, so an earlier avatar is not shown while
            // the new image arrives.
            middleSlot.icon.setImageBitmap(null);
            SafeImageLoader.loadImage(getContext(), contributors.get(0).getAvatarUri(), middleSlot.icon);
        } else if (contributors.size() == 2) {
            middleSlot.container.setVisibility(VISIBLE);
            leftSlot.container.setVisibility(GONE);
            rightSlot.container.setVisibility(VISIBLE);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) middleSlot.container.getLayoutParams();
            params.rightMargin = DisplayUtils.dp2px(getContext(), 18.5f);

            middleSlot.icon.setImageBitmap(null);
            SafeImageLoader.loadImage(getContext(), contributors.get(0).getAvatarUri(), middleSlot.icon);
            rightSlot.icon.setImageBitmap(null);
            SafeImageLoader.loadImage(getContext(), contributors.get(1).getAvatarUri(), rightSlot.icon);
        } else if (contributors.size() >= 3) {
            middleSlot.container.setVisibility(VISIBLE);
            leftSlot.container.setVisibility(VISIBLE);
            rightSlot.container.setVisibility(VISIBLE);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) middleSlot.container.getLayoutParams();
            params.rightMargin = DisplayUtils.dp2px(getContext(), 18.5f);

            middleSlot.icon.setImageBitmap(null);
            SafeImageLoader.loadImage(getContext(), contributors.get(0).getAvatarUri(), middleSlot.icon);
            rightSlot.icon.setImageBitmap(null);
            SafeImageLoader.loadImage(getContext(), contributors.get(2).getAvatarUri(), rightSlot.icon);
            leftSlot.icon.setImageBitmap(null);
            SafeImageLoader.loadImage(getContext(), contributors.get(1).getAvatarUri(), leftSlot.icon);
        }
    }

    public void hideSlots() {
        if (null == giftArea) {
            return;
        }
        for (GiftSlot gs: slots) {
            // INVISIBLE rather than GONE keeps each slot's space. showContributors makes the slots
            // visible again.
            gs.container.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
