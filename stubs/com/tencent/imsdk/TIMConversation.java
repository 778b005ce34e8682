// Stand-in for the Tencent IM SDK (com.tencent.imsdk, TIM), which no registry serves: in-process,
// one user's conversation with a peer or a group; it keeps its messages in memory.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.message.TIMMessageDraft;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    final String owner;
    private final TIMConversationType type;
    private final String peer;
    final List<TIMMessage> messages = new ArrayList<>();
    long unread;
    private TIMMessageDraft draft;

    TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    /** The other user's id (C2C) or the group id. */
    public String getPeer() {
        return peer;
    }

    public synchronized TIMMessage getLastMsg() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized long getUnreadMessageNum() {
        return unread;
    }

    public TIMMessageDraft getDraft() {
        return draft;
    }

    /** A null draft, or one with no elements, clears it. */
    public void setDraft(TIMMessageDraft draft) {
        this.draft = draft == null || draft.getElems().isEmpty() ? null : draft;
    }

    /**
     * Sends as the user this conversation belongs to: kept here, and handed to the receivers'
     * conversations (and to the message listeners when a receiver is the logged-in user).
     */
    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
        TIMManager.getInstance().send(this, msg, callback);
    }

    /** Up to count messages older than last (all when last is null), newest first. */
    public void getMessage(int count, TIMMessage last, TIMValueCallBack<List<TIMMessage>> callback) {
        List<TIMMessage> result = new ArrayList<>();
        synchronized (this) {
            int end = messages.size();
            if (last != null) {
                end = 0;
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (messages.get(i).getMsgId().equals(last.getMsgId())) {
                        end = i;
                        break;
                    }
                }
            }
            for (int i = end - 1; i >= 0 && result.size() < count; i--) {
                result.add(messages.get(i));
            }
        }
        TIMManager.getInstance().answer(callback, result);
    }

    /** The messages kept on this device: here the same as getMessage. */
    public void getLocalMessage(int count, TIMMessage last, TIMValueCallBack<List<TIMMessage>> callback) {
        getMessage(count, last, callback);
    }

    /** Marks every message read. */
    public void setReadMessage(TIMMessage last, TIMCallBack callback) {
        synchronized (this) {
            unread = 0;
        }
        TIMManager.getInstance().answer(callback);
    }
}
