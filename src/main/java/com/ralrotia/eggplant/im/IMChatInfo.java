/*
 * Chat info that adds a user id, a conversation id, two icon URLs, a remark and a title to the
 * kit's ChatInfo, with empty strings as text defaults.
 */
package com.ralrotia.eggplant.im;

import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;

public class IMChatInfo extends ChatInfo {
    public long userId;
    public long conversationId;
    public String selfIconUrl = "";
    public String peerIconUrl = "";
    public String remark = "";
    public String title = "";
}
