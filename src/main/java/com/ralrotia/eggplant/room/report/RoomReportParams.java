/*
 * A string map of the common report fields, filled in the constructor from the room's state: room
 * id, fixed type "2", the local user's role, who is on stage, the participation id and the current
 * viewer count. If the room is inactive or has no room info, the map stays empty and callers add
 * only their own keys.
 */
package com.ralrotia.eggplant.room.report;

import com.google.common.base.Strings;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.RoomButler;

import java.util.HashMap;

/**
 * 直播间统一ROOM ID 字段为：room_id
 *
 * 直播间统一ROOM TYPE 字段为：room_type
 * 统一为2
 *
 * 直播间统一参与 ID 字段为：participation_id
 *
 * 直播间传房主/左嘉宾/右嘉宾/观众身份 字段：user_role
 */
public class RoomReportParams extends HashMap<String, String> {

    public RoomReportParams(RoomButler room, String participationId) {
        if (!room.isRoomActive()) {
            return;
        }

        ChatRoom chatRoom = room.roomInfo;
        RoomMember roomUser = room.roomUser;
        if (chatRoom == null) {
            return;
        }

        put("room_id", "" + chatRoom.roomId);
        put("room_type", "2");

        // The role is checked as owner, then left, then right; anyone else gets an empty string.
        if (roomUser.isOwnerOf(chatRoom)) {
            put("user_role", "host");
        } else if (roomUser.isLeftMember(chatRoom)) {
            put("user_role", "man");
        } else if (roomUser.isRightMember(chatRoom)) {
            put("user_role", "woman");
        } else {
            put("user_role", "");
        }

        // Both sides filled gives "man_and_woman", and neither gives "empty".
        if (chatRoom.hasLeft() && chatRoom.hasRight()) {
            put("people_on_live", "man_and_woman");
        } else if (chatRoom.hasLeft()) {
            put("people_on_live", "only_man");
        } else if (chatRoom.hasRight()) {
            put("people_on_live", "only_woman");
        } else {
            put("people_on_live", "empty");
        }

        // The key is left out when the id is null or empty.
        if (!Strings.isNullOrEmpty(participationId)) {
            put("participation_id", participationId);
        }


        // Listed users minus members; unlike the heartbeat's viewers value this is not clamped, so
        // it can be negative.
        put("current_viewers_cnt", "" + (room.userList.size() - chatRoom.countMembers()));
    }
}
