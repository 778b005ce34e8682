/*
 * Holds three fixed video layouts, one per member role, plus a free-live countdown view, and
 * tracks which member uses which layout through slots keyed by uid. attachVideo creates a slot and
 * binds the role's layout; updateVideoInfo and setVideoStatus reach a member's layout only through
 * an existing slot; detachVideo and releaseAll unbind and forget slots. Members of the same role
 * share one layout instance, so binding one replaces another's content on screen. Callbacks and
 * follow-button refreshes fan out to all three layouts.
 */
package com.ralrotia.eggplant.room.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.RoomButler;
import com.ralrotia.eggplant.room.freelive.FreeLiveView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频区域
 */
public class VideoAreaLayout extends RelativeLayout {
    /**
     * Pairs a member with the layout picked at attach time; refCount, when non-zero, stops
     * releaseSlot from unbinding that layout.
     */
    private static class VideoSlot {
        public BaseVideoLayout layout;
        public RoomMember videoInfo;
        public int refCount = 0;
    }


    RoomButler roomButler;
    /**
     * One slot per uid, since entries are created only when the uid is not yet present.
     */
    private HashMap<Long, VideoSlot> slots;
    GMVideoLayout gmVideoLayout;
    GGVideoLayout ggVideoLayout;
    MMVideoLayout mmVideoLayout;
    FreeLiveView freeLiveView;

    public VideoAreaLayout(Context context) {
        this(context, null);
    }

    public VideoAreaLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoAreaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_room_area_video, this);
        gmVideoLayout = findViewById(R.id.room_video_gm);
        mmVideoLayout = findViewById(R.id.room_video_mm);
        ggVideoLayout = findViewById(R.id.room_video_gg);
        freeLiveView = findViewById(R.id.room_video_free_live_view);
        slots = new HashMap<>();
    }

    public void onVideoVisibilityChanged(long uid, boolean isVisible) {
        if (slots.containsKey(uid)) {
            VideoSlot slot = slots.get(uid);
        }
    }

    /**
     * 设置视频状态
     */
    public void setVideoStatus(long uid, int volumeLevel) {
        // Unknown uids are ignored, so volume updates before attachVideo are lost.
        if (slots.containsKey(uid)) {
            VideoSlot slot = slots.get(uid);
            if(slot.layout != null) {
                slot.layout.setVolumeLevel(volumeLevel);
            }
        }
    }

    public void refreshVideoState(long uid, int width) {
        if (slots.containsKey(uid)) {
            VideoSlot slot = slots.get(uid);
        }
    }

    /**
     * 用户信息变化
     */
    public void updateVideoInfo(RoomMember videoInfo) {
        if (videoInfo == null) {
            return;
        }
        // Only members that already have a slot are rebound; this never creates one.
        if (slots.containsKey(videoInfo.uid)) {
            VideoSlot slot = slots.get(videoInfo.uid);
            if(slot.layout != null) {
                slot.layout.bindRoom(videoInfo);
            }
        }
    }

    public void setRoomButler(RoomButler roomButler) {
        this.roomButler = roomButler;
        if (roomButler != null
                && roomButler.roomInfo != null) {
            // Only the role-1 layout receives the room id, and only once roomInfo is present.
            gmVideoLayout.setRoomID(roomButler.roomInfo.roomId);
        }
    }

    public TXCloudVideoView attachVideo(RoomMember videoInfo) {
        // Role 0 gets no slot at all; roles other than 1 to 3 do get a stored slot, but with no
        // layout, so every later lookup for them returns null.
        if (videoInfo == null
                || videoInfo.role == 0) {
            return null;
        }
        VideoSlot slot;
        // A uid already attached returns its existing view without rebinding; member changes go
        // through updateVideoInfo.
        if (slots.containsKey(videoInfo.uid)) {
            slot = slots.get(videoInfo.uid);
        } else {
            slot = new VideoSlot();
            slot.videoInfo = videoInfo;
            BaseVideoLayout videoLayout = null;
            // 按角色选择视频布局
            switch (videoInfo.role) {
                case 1:
                    videoLayout = gmVideoLayout;
                    break;
                case 2:
                    videoLayout = ggVideoLayout;
                    break;
                case 3:
                    videoLayout = mmVideoLayout;
                    break;
            }
            if (videoLayout != null) {
                slot.layout = videoLayout;
                // Binding the shared layout replaces whatever member it showed, so a second role-3
                // member takes over the role-3 tile.
                slot.layout.bindRoom(videoInfo);
            }
            slots.put(videoInfo.uid, slot);
        }
        if(slot.layout != null) {
            return slot.layout.getVideoView();
        }
        return null;
    }

    public TXCloudVideoView getVideoView(long uid) {
        if (slots.containsKey(uid)) {
            VideoSlot slot = slots.get(uid);
            if(slot != null && slot.layout != null) {
                return slot.layout.getVideoView();
            }
        }
        return null;
    }

    public void detachVideo(long uid) {
        if (slots.containsKey(uid)) {
            VideoSlot slot = slots.get(uid);
            // When another slot shares this layout, this slot's refCount is raised so releaseSlot
            // skips unbindRoom, and the other member is rebound to show again. Example: uids 7 and
            // 9 both have role 3; detaching 7 rebinds the role-3 layout to 9 instead of clearing
            // it.
            for (VideoSlot other : slots.values()) {
                if (other != slot && other.layout != null && other.layout == slot.layout) {
                    slot.refCount++;
                    other.layout.bindRoom(other.videoInfo);
                    break;
                }
            }
            releaseSlot(slot);
            // The slot is dropped after release, so its raised refCount never carries over.
            slots.remove(uid);
        }
    }

    public void releaseAll() {
        // refCount is raised only on a slot that detachVideo then removes, so every slot left here
        // has zero and each slot with a layout is unbound, a shared layout once per slot.
        for (Map.Entry<Long, VideoSlot> slotEntry : slots.entrySet()) {
            VideoSlot videoSlot = slotEntry.getValue();
            releaseSlot(videoSlot);
        }
        // Cleared after the loop rather than removing inside it, which would break the entry
        // iterator.
        slots.clear();
    }


    /**
     * Unbinds the layout unless another member still shares it. The free-live view hides only when this slot holds the butler's
     * roomUser. videoInfo is then cleared so the slot drops the member.
     */
    public void releaseSlot(VideoSlot videoSlot) {
        if (videoSlot == null) {
            return;
        }
        if (videoSlot.layout != null && videoSlot.refCount == 0) {
            videoSlot.layout.unbindRoom();
        }
        if(roomButler != null && roomButler.roomUser.equals(videoSlot.videoInfo)) {
            freeLiveView.hide();
        }
        videoSlot.videoInfo = null;
    }

    public void pauseAll() {
        // All three layouts refresh their follow button whether or not a member is bound to them.
        gmVideoLayout.updateFollowButton();
        ggVideoLayout.updateFollowButton();
        mmVideoLayout.updateFollowButton();
    }

    public void setCallback(BaseVideoLayout.VideoEventListener callback) {
        // The free-live view gets no callback; it reports only through the listener passed to
        // setFreeLiveListener.
        gmVideoLayout.setCallback(callback);
        ggVideoLayout.setCallback(callback);
        mmVideoLayout.setCallback(callback);
    }

    public void setFreeLiveListener(int count, FreeLiveView.FinishListener listener) {
        // The countdown starts on this call; releaseSlot hides the view when the butler's own user
        // is released.
        freeLiveView.startCountdown(count, listener);
    }
}
