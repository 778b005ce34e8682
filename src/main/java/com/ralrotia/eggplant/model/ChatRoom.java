/*
 * Holds one room's state: three seats (owner, right, left) plus room data copied from a QZRoomInfo
 * message. The has* checks decide when a seat counts as taken. getMembers, countMembers and isFull
 * all build on those checks, so a change to the seat rule applies everywhere at once.
 */
package com.ralrotia.eggplant.model;

import java.util.ArrayList;
import java.util.List;

import bellenor.QzRoomComm;

public class ChatRoom extends PrefsModel {
    public long roomId;
    public String groupId = "";
    public RoomMember left;
    public RoomMember right;
    public RoomMember owner;
    public long expireTime;
    public String name;
    public int roomType;
    public int flags;
    public long createTime;
    public String coverUrl;
    public String groupSig;
    public String extra;

    /**
     * Builds a room with the given owner and copies the id, name, group id and signature, times,
     * type and cover URL from the message. The left and right seats, flags and extra keep their
     * defaults, so the guest seats must be filled separately.
     */
    public static ChatRoom fromProto(QzRoomComm.QZRoomInfo roomInfo, RoomMember owner) {

        ChatRoom chatRoom = new ChatRoom(owner);

        chatRoom.roomId = roomInfo.getRoomID();
        chatRoom.name = roomInfo.getRoomName();
        chatRoom.groupId = roomInfo.getGroupID();
        chatRoom.groupSig = roomInfo.getGroupSIG();
        chatRoom.expireTime = roomInfo.getExpireTime();
        chatRoom.createTime = roomInfo.getCreateTime();
        chatRoom.roomType = roomInfo.getRoomType();
        chatRoom.coverUrl = roomInfo.getCoverURL();
        return chatRoom;
    }

    public ChatRoom(long roomId) {
        this.roomId = roomId;
    }

    public ChatRoom(RoomMember owner) {
        this.owner = owner;
    }

    public boolean hasLeft() {

        // A seat counts as taken only when it holds a member with a nonzero uid, so a member whose
        // uid is 0 leaves the seat empty.
        if (this.left != null && this.left.uid != 0) {
            return true;
        }

        return false;
    }

    public boolean hasRight() {
        if (this.right != null && this.right.uid != 0) {
            return true;
        }

        return false;
    }

    public boolean hasOwner() {
        if (this.owner != null && this.owner.uid != 0) {
            return true;
        }

        return false;
    }

    public List<RoomMember> getMembers() {

        // Adds members in the order owner, right, left and skips empty seats; with only the owner
        // and left seated it returns [owner, left].
        List<RoomMember> members = new ArrayList<RoomMember>();

        if (hasOwner())
            members.add(this.owner);

        if (hasRight())
            members.add(this.right);

        if (hasLeft())
            members.add(this.left);

        return members;
    }

    public int countMembers() {

        int count = 0;
        if (hasOwner()) {
            count++;
        }

        if (hasRight()) {
            count++;
        }

        if (hasLeft()) {
            count++;
        }

        return count;
    }

    // Full when all three seats are taken and both guests are online.
    public boolean isFull() {
        int count = countMembers();

        // A count of three means hasRight and hasLeft both held, so right and left are non-null in
        // the check below.
        if (count < 3) {
            return false;
        }
        if (this.right.isOnline() && this.left.isOnline()) {
            return true;
        }

        return false;
    }


}
