package com.ralrotia.eggplant.im;

import com.ralrotia.eggplant.model.UserInfo;

import java.io.Serializable;

/**
 * One conversation as the greeting list shows it: the peer's IM identifier (the user id as
 * text), its title, the peer, the time of its last message in milliseconds and its unread count.
 */
public class ConversationItem implements Serializable {
    public String identifier = "";
    public String title = "";
    public UserInfo userInfo;
    public long timestamp;
    public long unreadCount;

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }
}
