// Stand-in for the Tencent IM SDK (com.tencent.imsdk, TIM), which no registry serves: in-process,
// a message: its parts, its sender, its conversation and its time.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private static long lastId;

    private final List<TIMElem> elems = new ArrayList<>();
    private long msgId = nextId();
    private long timestamp = System.currentTimeMillis() / 1000;
    private String sender;
    private boolean self = true;
    private int customInt;
    TIMConversation conversation;

    private static synchronized long nextId() {
        return ++lastId;
    }

    /** 0 when the element was added, 1 for none. */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public int getElementCount() {
        return elems.size();
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elems.size() ? elems.get(i) : null;
    }

    /** Seconds: when the message was made, then when it was sent. */
    public long timestamp() {
        return timestamp;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public String getSender() {
        return sender;
    }

    public boolean isSelf() {
        return self;
    }

    public String getMsgId() {
        return String.valueOf(msgId);
    }

    public void setCustomInt(int value) {
        customInt = value;
    }

    public int getCustomInt() {
        return customInt;
    }

    /** Marks this message as sent now by sender in conversation. */
    void sent(String sender, TIMConversation conversation) {
        this.sender = sender;
        this.conversation = conversation;
        this.self = true;
        this.timestamp = System.currentTimeMillis() / 1000;
    }

    /** The receiver's copy: the same parts, time and id, in the receiver's conversation. */
    TIMMessage receivedIn(TIMConversation conversation) {
        TIMMessage copy = new TIMMessage();
        copy.elems.addAll(elems);
        copy.msgId = msgId;
        copy.timestamp = timestamp;
        copy.sender = sender;
        copy.self = false;
        copy.conversation = conversation;
        return copy;
    }
}
