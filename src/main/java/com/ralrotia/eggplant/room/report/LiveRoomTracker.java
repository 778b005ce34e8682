/*
 * Collects analytics for one visit to a live room and sends them as named events through
 * ReportSender. Every event carries the same random participationId, created per tracker, so the
 * events of one visit can be grouped. The constructor counts the local user as the first viewer
 * and starts a daemon timer that sends a heartbeat every 5 seconds; each tick also samples the
 * current viewer count. Gift, viewer and on-live counters build up over many calls and are
 * reported only by reportLeave, which stops the timer and, for the room owner, also sends a
 * summary close event. The viewer maps and heartbeat counters are read and written under the
 * tracker's lock, because the timer's worker thread and room callbacks can touch them at the same
 * time.
 */
package com.ralrotia.eggplant.room.report;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.model.MemberEvent;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.RoomButler;
import com.ralrotia.eggplant.room.gift.GiftItem;
import com.ralrotia.report.ReportSender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class LiveRoomTracker {
    /**
     * A value of 0 means the user is not currently on live; endLive uses it to ignore an end with
     * no matching start. onLiveDuration adds up every on-live span in milliseconds.
     */
    private long onLiveStartTime;
    private long onLiveDuration;
    private long giftAmount;
    private long giftCount;
    /**
     * Host totals are split into received and sent. Counts are numbers of items; amounts are items
     * times price.
     */
    private long giftReceivedByHostAmount;
    private long giftReceivedByHostCount;
    private long giftSentByHostAmount;
    private long giftSentByHostCount;

    /**
     * viewCount counts every enter, repeats included. viewerCount counts distinct uids.
     * peakViewerCount is the largest size the viewers map has reached.
     */
    private int viewCount;
    private int viewerCount;
    private int peakViewerCount;
    /**
     * The heartbeat adds to both fields on each tick; at close, viewerSum divided by
     * heartbeatCount gives the average concurrent viewers.
     */
    private int heartbeatCount;
    private int viewerSum;
    private int p1LiveCount;
    private int p2LiveCount;

    private String participationId;

    private RoomButler room;
    private Timer heartbeatTimer;

    /**
     * onlineUsers keeps every uid that has entered and never shrinks, so it gives the distinct
     * count. viewers holds only those present now and loses entries in onUserLeave.
     */
    private Map<Long, RoomMember> onlineUsers;
    private Map<Long, RoomMember> viewers;

    private long enterTime;

    public LiveRoomTracker(RoomButler room) {
        this.room = room;
        onlineUsers = new HashMap<>();
        viewers = new HashMap<>();
        // Seeding both maps with the local user makes the first view, the first distinct viewer
        // and the starting peak all equal 1.
        onlineUsers.put(room.roomUser.uid, room.roomUser);

        viewers.put(room.roomUser.uid, room.roomUser);
        viewCount++;
        viewerCount++;
        peakViewerCount = viewers.size();

        this.participationId = UUID.randomUUID().toString();
        this.enterTime = System.currentTimeMillis();
        // The timer is a daemon, so it does not keep the process alive. A delay of 0 and a period
        // of 5000 ms send the first heartbeat at once.
        heartbeatTimer = new Timer(true);
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only hands the work to ThreadUtils, so building and sending the
                // report does not run on the timer's own thread.
                ThreadUtils.execute(() -> sendHeartbeat(room));

            }
            private void sendHeartbeat(RoomButler roomButler) {
                // Sampling happens before the active-room check, so ticks in an inactive room
                // still lower the average.
                synchronized (LiveRoomTracker.this) {
                    heartbeatCount++;
                    viewerSum = viewerSum + viewers.size();
                }
                if (roomButler == null || !roomButler.isRoomActive()) {
                    return;
                }
                RoomReportParams params = new RoomReportParams(roomButler, participationId);
                params.put("p1_status", "" + roomButler.roomInfo.hasLeft());
                params.put("p2_status", "" + roomButler.roomInfo.hasRight());
                // Audience is the full user list minus stage members, floored at 0. For example,
                // 10 users and 3 members gives 7.
                int viewers = roomButler.userList.size() - roomButler.roomInfo.countMembers();
                params.put("viewers", viewers < 0 ? "0" : "" + viewers);
                ReportSender.send("live_room_heartbeat", params);

            }
        }, 0, 5000);
    }

    /**
     * The role is checked in order (owner, left, right, then others), and the first match wins. A
     * count above 1 is reported as continuous gifting.
     */
    public void reportGift(RoomMember from, GiftItem gift, int count) {
        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("gift_type", "" + gift.giftId);
        params.put("count", "" + count);
        if (from.isOwnerOf(room.roomInfo)) {
            params.put("receiver_role", "host");
        } else if (from.isLeftMember(room.roomInfo)) {
            params.put("receiver_role", "man");
        } else if (from.isRightMember(room.roomInfo)) {
            params.put("receiver_role", "woman");
        } else {
            params.put("receiver_role", "others");
        }

        if (count > 1) {
            params.put("gifting_mode", "continuous_gifting");
        } else {
            params.put("gifting_mode", "gifting");
        }

        params.put("receiver_id", "" + from.uid);
        ReportSender.send("live_room_gifting", params);
    }

    public void accumulateGift(RoomMember from, RoomMember to, GiftItem gift) {
        // comboCount counts extra items beyond the first. For example, comboCount 2 at price 10
        // gives 3 items worth 30. The sender check comes first, so a gift where both sides are the
        // local user counts only as sent.
        int giftCount = gift.comboCount + 1;
        long giftAmount = giftCount * gift.price;

        this.giftAmount += giftAmount;
        this.giftCount += giftCount;
        if (from.equals(room.roomUser)) {
            this.giftSentByHostAmount += giftAmount;
            this.giftSentByHostCount += giftCount;
        } else if (to.equals(room.roomUser)) {
            this.giftReceivedByHostAmount += giftAmount;
            this.giftReceivedByHostCount += giftCount;
        }
    }

    public synchronized void onUserEnter(RoomMember user) {
        if (user == null) {
            return;
        }
        viewCount++;
        // Checked before the put, so a returning uid raises viewCount but not viewerCount.
        if (!onlineUsers.containsKey(user.uid)) {
            viewerCount++;
        }
        onlineUsers.put(user.uid, user);
        viewers.put(user.uid, user);
        if (peakViewerCount < viewers.size()) {
            peakViewerCount = viewers.size();
        }
    }

    public void countOnLiveUser(RoomMember user) {
        // The right side is checked first; a user on neither side is not counted.
        if (user.isRightMember(room.roomInfo)) {
            p2LiveCount++;
        } else if (user.isLeftMember(room.roomInfo)) {
            p1LiveCount++;
        }
    }

    public synchronized void onUserLeave(RoomMember user) {
        if (user == null) {
            return;
        }
        // Removed only from viewers, so a later re-enter still counts as a repeat view, not a new
        // viewer.
        viewers.remove(user.uid);
    }

    public void startLive(boolean isBeauty) {
        onLiveStartTime = System.currentTimeMillis();
        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("is_beautified", "" + isBeauty);
        ReportSender.send("live_room_on_live", params);
    }

    public void endLive() {
        long endTime = System.currentTimeMillis();
        long liveDuration = endTime - onLiveStartTime;
        // Skips when no live is in progress or the clock moved backwards. For example, a start at
        // 1000 and an end at 4000 adds 3000. Resetting the start to 0 afterwards stops the same
        // span from being counted twice.
        if (onLiveStartTime == 0 || liveDuration < 0) {
            return;
        }
        onLiveDuration += liveDuration;
        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("duration", "" + liveDuration);
        ReportSender.send("live_room_off_live", params);
        onLiveStartTime = 0;
    }

    public void startBroadcastInvite() {
        ReportSender.send("live_room_start_broadcast_invite", new RoomReportParams(room, participationId));
    }

    public void stopBroadcastInvite() {
        ReportSender.send("live_room_stop_broadcast_invite", new RoomReportParams(room, participationId));
    }

    public void reportInviteOnLive(RoomMember user, List<RoomMember> users) {
        // Sent only when the action is the local user's own.
        if (!user.equals(room.roomUser)) {
            return;
        }
        ReportSender.send("live_room_invite_on_live", new RoomReportParams(room, participationId));
    }

    public void reportPutOnLive(RoomMember user, RoomMember from) {
        if (!user.equals(room.roomUser)) {
            return;
        }
        ReportSender.send("live_room_put_on_live", new RoomReportParams(room, participationId));
    }

    public void reportPutOffLive(RoomMember user, RoomMember from) {
        if (!user.equals(room.roomUser)) {
            return;
        }
        ReportSender.send("live_room_put_off_live", new RoomReportParams(room, participationId));
    }

    public void reportViewWaitingList() {
        ReportSender.send("live_room_view_waiting_list", new RoomReportParams(room, participationId));
    }

    public void reportViewProfile() {
        ReportSender.send("live_room_view_profile", new RoomReportParams(room, participationId));
    }

    public void reportUser() {
        ReportSender.send("live_room_report_user", new RoomReportParams(room, participationId));
    }

    private boolean isMentioned(String text, RoomMember member) {
        if (Strings.isNullOrEmpty(text) || member == null) {
            return false;
        }

        String name = member.userInfo.nickName;
        return text.contains("@" + name + " ");
    }

    public void reportChat(RoomMember user, MemberEvent arrow) {
        if (!user.equals(room.roomUser)) {
            return;
        }

        // Only events of type 0 are reported as chat.
        if (arrow.eventType != 0) {
            return;
        }

        if (room.roomInfo == null) {
            return;
        }
        String text = arrow.content;
        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("text", text);
        // Builds a string such as "+host+man", then strips the leading plus to give "host+man". If
        // nobody is mentioned, the value is an empty string.
        StringBuilder builder = new StringBuilder();
        if (isMentioned(text, room.roomInfo.owner)) {
            builder.append("+host");
        }
        if (room.roomInfo.hasLeft() && isMentioned(text, room.roomInfo.left)) {
            builder.append("+man");
        }
        if (room.roomInfo.hasRight() && isMentioned(text, room.roomInfo.right)) {
            builder.append("+woman");
        }
        String mentioned = builder.toString();
        if (mentioned.startsWith("+")) {
            mentioned = mentioned.substring(1);
        }

        params.put("mentioned_users", mentioned);

        ReportSender.send("live_room_chat", params);

    }

    public void reportFollow(RoomMember user, RoomMember target) {
        if (!user.equals(room.roomUser)) {
            return;
        }
        RoomReportParams params = new RoomReportParams(room, participationId);
        if (target.isOwnerOf(room.roomInfo)) {
            params.put("followed_user_role", "host");
        } else if (target.isLeftMember(room.roomInfo)) {
            params.put("followed_user_role", "man");
        } else if (target.isRightMember(room.roomInfo)) {
            params.put("followed_user_role", "woman");
        } else {
            params.put("followed_user_role", "others");
        }
        params.put("user_id", "" + target.uid);
        ReportSender.send("live_room_follow", params);
    }

    public void reportApplyOnLive(int credits) {
        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("current_coin_balance", "" + credits);
        ReportSender.send("live_room_apply_on_live", params);
    }

    public void reportWaitingListDecision(boolean isAccept) {
        if (isAccept) {
            ReportSender.send("live_room_accept_on_wait_list", new RoomReportParams(room, participationId));
        } else {
            ReportSender.send("live_room_deny_on_wait_list", new RoomReportParams(room, participationId));
        }
    }

    public void reportOnLiveDecision(boolean isAccept) {
        if (isAccept) {
            ReportSender.send("live_room_accept_on_live", new RoomReportParams(room, participationId));
        } else {
            ReportSender.send("live_room_deny_on_live", new RoomReportParams(room, participationId));
        }
    }

    /**
     * Reports how many user-list entries match type 1 at the moment of the call.
     */
    public void reportOnWaitList() {
        RoomReportParams params = new RoomReportParams(room, participationId);
        //等待连麦用户
        int waitingListCnt = room.userList.filterByType(1).size();
        params.put("participant_on_waiting_list", "" + waitingListCnt);
        ReportSender.send("live_room_on_wait_list", params);
    }

    public void reportCreate() {
        ReportSender.send("live_room_create", new RoomReportParams(room, participationId));
    }

    public void reportEnter() {
        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("source", "" + room.liveType);
        ReportSender.send("live_room_enter", params);
    }

    /**
     * The timer is cancelled first, so heartbeats stop even when the duration check below returns
     * early.
     */
    public synchronized void reportLeave() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        long duration = System.currentTimeMillis() - enterTime;
        if (duration <= 0) {
            return;
        }

        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("duration", "" + duration);
        // Only non-owners report on-live time. Owners instead get the extra close event with the
        // room totals.
        if (!room.roomUser.isOwnerOf(room.roomInfo)) {
            params.put("on_live_duration", "" + onLiveDuration);
        }
        ReportSender.send("live_room_leave", params);
        if (room.roomUser.isOwnerOf(room.roomInfo)) {
            RoomReportParams closeParams = new RoomReportParams(room, participationId);
            closeParams.put("gift_received_amt", "" + giftReceivedByHostAmount);
            closeParams.put("p1_live_cnt", "" + p1LiveCount);
            closeParams.put("p2_live_cnt", "" + p2LiveCount);
            closeParams.put("views", viewCount + "");
            closeParams.put("viewership", viewerCount + "");
            // Average viewers per heartbeat as a float. For example, viewerSum 12 over 4 beats
            // gives "3.0". With no beats yet, it falls back to "1".
            closeParams.put("acu", heartbeatCount > 0 ? (viewerSum * 1.0f / heartbeatCount) + "" : "1");
            closeParams.put("pcu", "" + peakViewerCount);
            closeParams.put("gift_amount", giftAmount + "");
            closeParams.put("gift_to_host_amount", giftReceivedByHostAmount + "");
            closeParams.put("duration", duration + "");
            ReportSender.send("live_room_close", closeParams);
        }
    }

    public void reportPurchaseCoin(int money, int coin) {
        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("amount", "" + money);
        params.put("balance", "" + coin);
        ReportSender.send("live_room_purchase_coin", params);
    }

    public void reportPurchaseCoinSuccess(int coin) {
        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("balance", "" + coin);
        ReportSender.send("live_room_purchase_coin_success", params);
    }

    public void reportPurchaseCoinFail(int error) {
        RoomReportParams params = new RoomReportParams(room, participationId);
        params.put("error_code", "" + error);
        ReportSender.send("live_room_purchase_coin_fail", params);
    }

    public void reportPurchaseCoinCancel() {
        ReportSender.send("live_room_purchase_coin_cancel", new RoomReportParams(room, participationId));
    }

    public void reportShare(int shareType, long id) {
        RoomReportParams params = new RoomReportParams(room, participationId);
        // Both values are sent as plain decimal strings.
        params.put("destination", "" + shareType);
        params.put("destination_id", "" + id);
        ReportSender.send("live_room_share_to", params);
    }
}
