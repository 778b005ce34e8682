/*
 * Runs one action against a room with an input entity, reporting through a callback.
 */
package com.ralrotia.eggplant.room.command;

import com.ralrotia.eggplant.model.ChatRoom;

public interface RoomCommand {
    void execute(ChatRoom room, Object entity, ResultCallback callback);
}
