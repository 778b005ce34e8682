package com.ralrotia.eggplant.im;

import com.ralrotia.eggplant.relation.RelationManager;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

/**
 * Who a 1-to-1 chat is with, as the "chatInfo" extra of ChatActivity carries it: both users' ids,
 * names and avatars, where the chat was entered from and its type for the reports.
 */
public class DMChatInfo extends ChatInfo {

    public enum ChatType {
        COMMON,
        GREET,
        OFFICIAL
    }

    public long targetId;
    public long selfId;
    public String targetFaceUrl = "";
    public String selfFaceUrl = "";
    public String targetName = "";
    public String selfName = "";
    public int enterFrom;
    public ChatType chatType = ChatType.COMMON;
    public RelationManager.RelationType relationType = RelationManager.RelationType.NONE;

    /**
     * The type as the reports name it, e.g. "greet".
     */
    public String getChatTypeName() {
        return chatType.name().toLowerCase();
    }
}
