/*
 * Shared base for a video tile that shows one RoomMember. Subclasses inflate a layout and assign
 * the protected view fields; any of these may stay null, so each method checks the views it
 * touches. bindRoom stores the member and then runs the content, gift-avatar, follow-button,
 * id-text and placeholder updates in that order, while unbindRoom clears the state and resets the
 * views. Asynchronous loads capture the member at request time and drop their results if roomItem
 * has changed since. The volume icon reflects both muted and the last level passed in.
 */
package com.ralrotia.eggplant.room.video;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.debug.DebugSettings;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.List;

public abstract class BaseVideoLayout extends RelativeLayout {

    /**
     * Receives taps forwarded by subclasses; null until setCallback.
     */
    protected VideoEventListener callback;
    protected TXCloudVideoView videoView;
    protected ViewGroup giftArea;
    protected ImageView volumeIcon;
    protected UIImageView coverImage;
    protected TextView titleView;
    protected TextView subtitleView;
    protected TextView idTextView;

    protected RoomMember roomItem;
    protected UIImageView placeholderImage;
    protected View userInfoContainer;
    protected UIButton followButton;

    // 自己的房间是否静音
    protected boolean muted;
    /**
     * Room id that appears in the debug id text only when it is positive.
     */
    private long roomId;

    public BaseVideoLayout(Context context) {
        this(context, null);
    }

    public BaseVideoLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TXCloudVideoView getVideoView() {
        return videoView;
    }

    public void setCallback(VideoEventListener l) {
        this.callback = l;
    }

    /**
     * Picks an icon from level: 4 or less clears it, up to 36 gives sound_1, up to 68 gives
     * sound_2, and anything higher gives sound_3, so 50 shows sound_2. While muted, the mute icon
     * shows whatever the level.
     */
    public void setVolumeLevel(int level) {
        if (volumeIcon != null) {
            if (muted) {
                volumeIcon.setImageResource(R.drawable.room_icon_mic_mute);
            } else {
                if (level <= 4) {
                    volumeIcon.setImageBitmap(null);
                } else if (level <= 36) {
                    volumeIcon.setImageResource(R.drawable.icon_room_live_video_sound_1);
                } else if (level <= 68) {
                    volumeIcon.setImageResource(R.drawable.icon_room_live_video_sound_2);
                } else {
                    volumeIcon.setImageResource(R.drawable.icon_room_live_video_sound_3);
                }
            }
        }
    }

    public void setMuted(boolean muted) {
        // Redraws straight away. Muted shows the mute icon, and unmuted clears the icon until the
        // next level arrives.
        this.muted = muted;
        setVolumeLevel(0);
    }

    /**
     * 是否是自己房间
     *
     * @return true for self
     */
    protected boolean isSelfRoom() {
        // A negative uid never counts as self; otherwise the member's uid is compared with the
        // signed-in user id.
        if (roomItem != null && roomItem.uid >= 0) {
            return roomItem.uid == UserManager.getInstance().userId;
        }
        return false;
    }

    public void refreshGiftAvatars() {
        if (null == giftArea) return;
        if (null == roomItem) return;
        if (null == roomItem.giftList) return;

        // Captured so that a result arriving after a rebind is ignored instead of painting another
        // member's gifts.
        final RoomMember requestedItem = roomItem;
        UserInfoCache.getInstance().loadUsers(roomItem.giftList, new UserInfoCache.UserInfoCallback() {

            @Override
            public void onUsersLoaded(final List<UserInfo> infoList) {

                // View changes are posted to the UI thread, whichever thread delivers the
                // callback.
                ThreadUtils.runOnUiThread(() -> {
                    if (BaseVideoLayout.this.roomItem == requestedItem) updateGiftAvatars(infoList);
                });

            }

            @Override
            public void onLoadError(int errorCode, String errorMsg) {
            }

            private void updateGiftAvatars(List<UserInfo> userList) {
                // Index of the last child. Every child must be an ImageView for the casts below to
                // succeed.
                int count = giftArea.getChildCount() - 1;

                if (userList == null || userList.size() <= 0) {
                    giftArea.setVisibility(View.INVISIBLE);
                }
                else {
                    // 隐藏和显示头像
                    giftArea.setVisibility(View.VISIBLE);
                }

                // Walks the children from last to first, so child i shows user count - i. With
                // three children and two users, child 2 gets user 0, child 1 gets user 1, and
                // child 0 is hidden.
                for (int i = count; i >= 0; --i) {
                    // array index -> count - i
                    ImageView avatar = (ImageView) giftArea.getChildAt(i);

                    if (userList != null && (count - i) < userList.size()) {
                        avatar.setVisibility(View.VISIBLE);
                        avatar.setImageBitmap(null);
                        final UserInfo userInfo = userList.get(count - i);
                        SafeImageLoader.loadImage(getContext(), userInfo.iconUrl, avatar);
                    }
                    else {
                        avatar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Hides every child but leaves giftArea's own visibility unchanged.
     */
    public void hideGiftAvatars() {
        if(giftArea!=null){
            int count = giftArea.getChildCount();
            for (int i = 0; i < count; ++i) {
                ImageView avatar = (ImageView) giftArea.getChildAt(i);
                avatar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Order matters for subclasses: updateContent runs first and may start its own follow query,
     * and updateUserInfoVisibility runs last, with roomItem already set.
     */
    public void bindRoom(final RoomMember item) {
        roomItem = item;
        updateContent();
        refreshGiftAvatars();
        updateFollowButton();
        updateIdText();
        updateUserInfoVisibility();
    }

    /**
     * muted is reset so the next bound member starts unmuted, and the icon is cleared directly
     * rather than through setVolumeLevel.
     */
    public void unbindRoom() {
        roomItem = null;
        hideGiftAvatars();
        resetContent();
        updateUserInfoVisibility();
        muted = false;
        if (volumeIcon != null) {
            volumeIcon.setImageBitmap(null);
        }
    }

    protected abstract void updateContent();
    protected abstract void resetContent();

    public void setRoomID(long id) {
        roomId = id;
    }

    /**
     * Acts only when network debugging is on and a member is bound, and then needs idTextView to
     * be assigned. It never hides the text; that is left to resetContent. Example: roomId 12 and
     * uid 34 give "roomid: 12 id: 34".
     */
    public void updateIdText() {
        if (DebugSettings.getInstance().networkDebug && roomItem != null) {

            if (roomId > 0) {
                idTextView.setText("roomid: " + roomId +" id: " + roomItem.uid);
            } else {
                idTextView.setText("id: " + roomItem.uid);
            }

            idTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses only the locally known relation. The button is hidden when no member is bound, when the
     * uid is zero or less, or when the member is already followed.
     */
    public void updateFollowButton() {
        if (null == followButton) return;

        if (roomItem == null || roomItem.uid <= 0) {
            followButton.setVisibility(GONE);
            return;
        }

        if (RelationManager.getInstance().isFollowing(roomItem.uid)) {
            followButton.setVisibility(GONE);
        } else {
            followButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Asks RelationManager for the current relation, hiding the button for FOLLOWING or FRIEND and
     * showing it otherwise; errors leave it unchanged. It reads roomItem.uid without a null check,
     * so callers must have a member bound.
     */
    protected void queryFollowStatus() {
        if (null == followButton) return;

        final RoomMember requestedItem = roomItem;
        RelationManager.getInstance().fetchRelation(roomItem.uid, new FollowApi.RelationCallback() {
            @Override
            public void onRelation(RelationManager.RelationType state) {
                if (BaseVideoLayout.this.roomItem != requestedItem) return;
                if (state == RelationManager.RelationType.FOLLOWING || state == RelationManager.RelationType.FRIEND) {
                    followButton.setVisibility(GONE);
                } else {
                    followButton.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });

    }

    /**
     * Does nothing here; subclasses that show a placeholder override it.
     */
    public void updateUserInfoVisibility() {
    }

    /**
     * Taps are reported with the bound member, which is null when nothing is bound.
     */
    public interface VideoEventListener {
        void onFollowButtonClicked(RoomMember roomItem);

        void onVideoClickGiftArea(RoomMember roomItem);

        void onVideoClickView(RoomMember roomItem);

        void onVideoClickProfile(RoomMember roomItem);

        void onMuteSelfButtonClicked(boolean muted);

        /**
         * 麦位占位图点击
         */
        void onLiveButtonClicked(boolean isPlaceHolderImage);
    }
}
