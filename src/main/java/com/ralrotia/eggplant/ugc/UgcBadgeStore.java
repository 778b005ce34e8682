package com.ralrotia.eggplant.ugc;

/**
 * Count of unread posts in the feed of followed users.
 */
public class UgcBadgeStore {
    private static final UgcBadgeStore INSTANCE = new UgcBadgeStore();

    private int unreadCount;

    public static UgcBadgeStore getInstance() {
        return INSTANCE;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int count) {
        unreadCount = count;
    }
}
