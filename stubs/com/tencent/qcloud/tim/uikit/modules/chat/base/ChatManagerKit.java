// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// the open chat's messages: loads them from its TIMConversation, sends, and adds the messages that
// arrive in it. Answers come on the main thread.
package com.tencent.qcloud.tim.uikit.modules.chat.base;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One concrete class serves every conversation type here, while the kit splits chats into separate
 * one-to-one and group managers.
 */
public class ChatManagerKit {
    private static final String MODULE = "ChatManagerKit";
    private static final int PAGE = 100;

    private ChatInfo chatInfo;
    private TIMConversation conversation;
    private ChatProvider provider = new ChatProvider();

    private final TIMMessageListener listener = msgs -> {
        for (TIMMessage msg : msgs) {
            if (isCurrent(msg.getConversation())) {
                provider.addMessageInfo(MessageInfoUtil.TIMMessage2MessageInfo(msg));
                conversation.setReadMessage(msg, null);
            }
        }
        return false;
    };

    public void setCurrentChatInfo(ChatInfo info) {
        chatInfo = info;
        conversation = TIMManager.getInstance().getConversation(info.getType(), info.getId());
        provider = new ChatProvider();
        TIMManager.getInstance().addMessageListener(listener);
    }

    public void destroyChat() {
        TIMManager.getInstance().removeMessageListener(listener);
        chatInfo = null;
        conversation = null;
    }

    /** Loads the messages before last (the latest when null) and answers with the provider. */
    public void loadChatMessages(MessageInfo last, IUIKitCallBack callBack) {
        load(last, callBack, false);
    }

    public void loadLocalChatMessages(MessageInfo last, IUIKitCallBack callBack) {
        load(last, callBack, true);
    }

    private void load(MessageInfo last, IUIKitCallBack callBack, boolean local) {
        if (conversation == null) {
            callBack.onError(MODULE, -1, "no chat is open");
            return;
        }
        final ChatProvider target = provider;
        TIMValueCallBack<List<TIMMessage>> answer = new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                callBack.onError(MODULE, code, desc);
            }

            @Override
            public void onSuccess(List<TIMMessage> msgs) {
                List<MessageInfo> infos = new ArrayList<>();
                for (int i = msgs.size() - 1; i >= 0; i--) {
                    infos.add(MessageInfoUtil.TIMMessage2MessageInfo(msgs.get(i)));
                }
                target.addMessageList(infos, last != null);
                if (conversation != null) {
                    conversation.setReadMessage(null, null);
                }
                callBack.onSuccess(target);
            }
        };
        TIMMessage before = last == null ? null : last.getTIMMessage();
        if (local) {
            conversation.getLocalMessage(PAGE, before, answer);
        } else {
            conversation.getMessage(PAGE, before, answer);
        }
    }

    /** Shows info as sending (unless it is a resend) and sends it in the open chat. */
    public void sendMessage(MessageInfo info, boolean isResend, IUIKitCallBack callBack) {
        if (info == null || conversation == null) {
            if (callBack != null) {
                callBack.onError(MODULE, -1, "no chat is open");
            }
            return;
        }
        final ChatProvider target = provider;
        info.setSelf(true);
        info.setStatus(MessageInfo.MSG_STATUS_SENDING);
        if (isResend) {
            target.updateMessageInfo(info);
        } else {
            target.addMessageInfo(info);
        }
        conversation.sendMessage(info.getTIMMessage(), new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                info.setStatus(MessageInfo.MSG_STATUS_SEND_FAIL);
                target.updateMessageInfo(info);
                if (callBack != null) {
                    callBack.onError(MODULE, code, desc);
                }
            }

            @Override
            public void onSuccess(TIMMessage sent) {
                info.setFromUser(sent.getSender());
                info.setStatus(MessageInfo.MSG_STATUS_SEND_SUCCESS);
                target.updateMessageInfo(info);
                if (callBack != null) {
                    callBack.onSuccess(null);
                }
            }
        });
    }

    /** Sends msg in conv; when conv is the open chat, the message shows there too. */
    public void addMessage(TIMConversation conv, TIMMessage msg) {
        if (isCurrent(conv)) {
            sendMessage(MessageInfoUtil.TIMMessage2MessageInfo(msg), false, null);
        } else {
            conv.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
                @Override
                public void onError(int code, String desc) {
                }

                @Override
                public void onSuccess(TIMMessage sent) {
                }
            });
        }
    }

    private boolean isCurrent(TIMConversation conv) {
        return conversation != null && conv != null && conv.getType() == conversation.getType()
                && conv.getPeer().equals(conversation.getPeer());
    }
}
