package com.ralrotia.eggplant.im.custome;

import com.ralrotia.commonutils.log.Logger;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;

/**
 * Keeps a record of the messages the user sends from a chat: who sent what to whom.
 */
public class CustomMessageHelper {
    private static final String TAG = "CustomMessageHelper";

    /**
     * text is the message's text, or "自定义" for a message that is not plain text.
     */
    public static void recordOutgoingMessage(TIMMessage message, String nickName, String text) {
        TIMConversation conversation = message.getConversation();
        Logger.info(TAG, nickName + " -> " + (conversation != null ? conversation.getPeer() : "?") + ": " + text);
    }
}
