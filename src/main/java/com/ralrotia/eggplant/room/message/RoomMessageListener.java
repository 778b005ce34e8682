/*
 * Turns incoming instant-messaging messages into calls on a RoomMessageHandler. Each element of
 * each message is routed by type: group text goes to onTextMessage, and group custom payloads are
 * split by prefix into command or signal calls. Group system elements go to onGroupSystemMessage.
 * The handler is held weakly, so once it has been collected, incoming messages are dropped without
 * error. Non-group text and custom elements are skipped, as are custom payloads with an
 * unrecognised prefix.
 */
package com.ralrotia.eggplant.room.message;

import com.ralrotia.commonutils.NumberParser;
import com.ralrotia.commonutils.log.Logger;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMGroupSystemElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;

public class RoomMessageListener implements TIMMessageListener {

    /**
     * A weak reference lets the handler be garbage collected while this listener stays registered.
     */
    private WeakReference<RoomMessageHandler> handler;

    public RoomMessageListener(RoomMessageHandler handler) {
        this.handler = new WeakReference<>(handler);
    }

    private RoomMessageHandler getHandler() {
        if (handler != null) {
            return handler.get();
        }
        return null;
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {

        // Fetched once per batch, so the whole batch goes to the same handler or, if it is gone,
        // is ignored.
        RoomMessageHandler handler = getHandler();
        if (handler != null) {
            for (int i = 0; i < list.size(); i++) {
                TIMMessage msg = list.get(i);
                int elementCount = msg.getElementCount();
                for (int j = 0; j < elementCount; j++) {
                    TIMConversation conversation = msg.getConversation();
                    // Here and in the switch below, continue skips to the next element of the same
                    // message, not to the next message.
                    if (conversation == null) {
                        continue;
                    }
                    TIMElem elem = msg.getElement(j);
                    Logger.info("RoomMessage","" + elem.getType());
                    switch (elem.getType()) {
                        case Text:
                            if (conversation.getType() != TIMConversationType.Group) {
                                continue;
                            }
                            String gid = conversation.getPeer();
                            TIMTextElem text = (TIMTextElem) elem;
                            // Sender ids arrive as strings and are parsed to long; text messages
                            // are reported with level 0.
                            handler.onTextMessage(NumberParser.parseLong(msg.getSender()), gid, 0, text.getText());
                            break;
                        case Custom:
                            if (conversation.getType() != TIMConversationType.Group) {
                                continue;
                            }

                            gid = conversation.getPeer();
                            TIMCustomElem custom = (TIMCustomElem) elem;
                            byte[] data = custom.getData();
                            if (data == null) {
                                continue;
                            }
                            // Decoded with the platform default charset, unlike the explicit UTF-8
                            // used for system elements below.
                            String m = new String(data);
                            // "@@<toUserId>@@<content>" is addressed to one user, "##<content>" is a signal
                            if (m.startsWith("@@")) {
                                // Splitting "@@42@@hello" gives "", "42" and "hello", so a valid
                                // command has exactly three parts. A content that itself contains
                                // "@@" yields more parts, and the message is dropped.
                                String[] vs = m.split("@@");
                                if (vs != null && vs.length == 3) {
                                    String toUserId = vs[1];
                                    String content = vs[2];
                                    handler.onCommandMessage(NumberParser.parseLong(msg.getSender()), NumberParser.parseLong(toUserId), gid, 1, content);
                                }
                            } else if (m.startsWith("##") && conversation.getType() == TIMConversationType.Group) {

                                // Drops the two-character prefix, so "##ping" delivers "ping".
                                String content = m.substring(2);
                                handler.onSignalMessage(NumberParser.parseLong(msg.getSender()), gid, content);
                            }
                            break;
                        case GroupSystem:
                            // System elements are accepted whatever the conversation type, and are
                            // reported with sender 0.
                            TIMGroupSystemElem systemElem = (TIMGroupSystemElem) elem;
                            String groupId = systemElem.getGroupId();
                            String userData = new String(systemElem.getUserData(), StandardCharsets.UTF_8);
                            try {
                                handler.onGroupSystemMessage(0, groupId, userData);

                            } catch (JSONException e) {
                                // A JSON error from the handler is only printed, and the remaining
                                // elements are still processed.
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Returning false tells the SDK the messages were not consumed, so other registered
        // listeners still receive them.
        return false;
    }
}
