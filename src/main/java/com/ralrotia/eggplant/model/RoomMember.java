/*
 * Represents one user seated in a ChatRoom: a profile, a role code, entry and exit times, gifts,
 * online state, and two counters, chances and quota. Identity is the uid alone, through equals and
 * hashCode, so the seat checks compare members with a room's seats by uid. Chances can be spent
 * only from the right seat, and quota only by a member whose gender is 0. Each counter is
 * decremented only after its can or has check passes.
 */
package com.ralrotia.eggplant.model;

import android.support.annotation.NonNull;

import java.util.List;

import bellenor.QzRoomComm;

public class RoomMember extends PrefsModel {


    public UserInfo userInfo = new UserInfo();
    public long uid;
    public int role;
    public long enterTime;
    public long exitTime;

    public List<Long> giftList;
    public long onlineSince;
    public long offlineSince;
    public long pushUpTime;
    public long pushDownTime;
    /**
     * Starts at 3. canUseChance accepts only values 1 to 3, so setChances with a value outside
     * that range blocks spending.
     */
    private int chances = 3;
    private int quota = 0;
    private boolean online;

    @NonNull
    @Override
    public String toString() {
        return "userInfo(" + userInfo.toString() + ")|role:" + role;
    }

    public RoomMember(int role, UserInfo userInfo) {
        this.role = role;
        this.uid = userInfo.userId;
        this.userInfo = userInfo;
    }

    public RoomMember(UserInfo userInfo) {
        this(0, userInfo);
    }

    /**
     * Role and times come from the message and uid from the converted profile; online state,
     * chances and quota keep their defaults.
     */
    public static RoomMember fromProto(QzRoomComm.QZRoomUserInfo roomUserInfo) {

        UserInfo userInfo = UserInfo.fromQZUserInfo(roomUserInfo.getUserInfo());
        RoomMember roomMember = new RoomMember(userInfo);
        roomMember.uid = userInfo.userId;
        roomMember.role = roomUserInfo.getRoomRole();
        roomMember.enterTime = roomUserInfo.getEnterTime();
        roomMember.exitTime = roomUserInfo.getExitTime();
        roomMember.giftList = roomUserInfo.getGiftListList();
        return roomMember;
    }


    public QzRoomComm.QZRoomUserInfo toProto() {

        QzRoomComm.QZRoomUserInfo.Builder builder = QzRoomComm.QZRoomUserInfo.newBuilder();
        builder.setUserInfo(this.userInfo.toQZUserInfo());
        builder.setRoomRole(this.role);
        builder.setEnterTime(this.enterTime);
        builder.setExitTime(this.exitTime);
        if (this.giftList != null) {
            builder.addAllGiftList(this.giftList);
        }
        return builder.build();
    }


    public boolean isAdmin() {

        // Roles 1, 2 and 3 count as admin; role 0, the default from the one-argument constructor,
        // does not.
        if (this.role == 1 ||
                this.role == 3 ||
                this.role == 2) {
            return true;
        }

        return false;
    }

    /**
     * Each call stamps the current time on the side it switches to and leaves the other timestamp
     * as it was.
     */
    public void setOnline(boolean online) {
        this.online = online;
        if (this.online) {
            this.onlineSince = System.currentTimeMillis();
        } else {
            this.offlineSince = System.currentTimeMillis();
        }
    }

    public boolean isOnline() {
        return this.online;
    }

    public boolean isLeftMember(ChatRoom room) {
        return room != null && room.hasLeft() && room.left.equals(this);

    }

    public boolean isRightMember(ChatRoom room) {
        return room != null && room.hasRight() && room.right.equals(this);
    }

    public boolean isOwnerOf(ChatRoom room) {
        return room != null && room.hasOwner() && room.owner.equals(this);
    }

    /**
     * Example: a right-seat member with chances 3 passes; after three consumeChance calls chances
     * is 0 and the check fails.
     */
    public boolean canUseChance(ChatRoom room) {

        if (room != null && isRightMember(room) && this.chances > 0 && this.chances < 4) {
            return true;
        } else {
            return false;
        }

    }

    public void consumeChance(ChatRoom room) {
        if (canUseChance(room)) {
            this.chances--;
        }
    }

    public int getChances() {
        return this.chances;
    }

    public void setChances(int chances) {
        this.chances = chances;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public boolean hasGift(ChatRoom room) {
        if (room == null) {
            return false;
        }

        // The room is only checked for null; whether there is a gift depends on gender 0 and a
        // positive quota.
        return (this.userInfo.gender == 0 && this.quota > 0);
    }

    public boolean isFreeSeat(ChatRoom room) {
        // room must not be null here, because hasLeft is called on it before the null check inside
        // hasGift runs.
        return (!room.hasLeft()) && (!room.hasRight()) && hasGift(room);
    }

    public void consumeGift(ChatRoom room) {

        if (hasGift(room)) {
            this.quota--;
        }

    }


    /**
     * Copies seat and counter state but not userInfo or the online fields; a null argument leaves
     * this member unchanged.
     */
    public void copyFrom(RoomMember another) {

        if (another == null) {
            return;
        }

        this.role = another.role;
        this.uid = another.uid;
        this.enterTime = another.enterTime;
        this.exitTime = another.exitTime;
        this.giftList = another.giftList;
        this.chances = another.chances;
        this.quota = another.quota;

    }

    @Override
    public boolean equals(Object another) {
        if (another == null) {
            return false;
        }

        if (this == another) {
            return true;
        }

        if (another instanceof RoomMember) {
            return ((RoomMember) another).uid == this.uid;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Truncates uid to its low 32 bits; equal uids give equal hashes, which keeps hashCode
        // consistent with equals.
        return (int) this.uid;
    }
}
