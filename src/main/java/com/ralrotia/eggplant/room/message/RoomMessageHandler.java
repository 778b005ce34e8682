/*
 * Receives room messages by kind once the listener has decoded them; onGroupSystemMessage may
 * throw JSONException, which the listener catches.
 */
package com.ralrotia.eggplant.room.message;

import org.json.JSONException;

public interface RoomMessageHandler {

    void onCommandMessage(long fromUserId,long toUserId, String groupId, int level, String content);

    void onTextMessage(long fromUserId, String groupId, int level, String content);

    void onGroupSystemMessage(long fromUserId, String groupId, String content) throws JSONException;

    void onSignalMessage(long fromUserId, String groupId, String content);
}
