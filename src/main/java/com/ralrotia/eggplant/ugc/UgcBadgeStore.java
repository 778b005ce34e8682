package com.ralrotia.eggplant.ugc;

import com.ralrotia.eggplant.ugc.publish.UgcPostApi;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;

/**
 * Unread counts of the message tabs: new posts in the feed of followed users and new likes on my
 * posts, as the server last told them (refresh) or as a page cleared them, and unread chats.
 */
public class UgcBadgeStore {
    private static final UgcBadgeStore INSTANCE = new UgcBadgeStore();

    private int postUnreadCount;
    private int likeUnreadCount;

    public static UgcBadgeStore getInstance() {
        return INSTANCE;
    }

    /**
     * New posts in the feed.
     */
    public int getUnreadCount() {
        return postUnreadCount;
    }

    public void setUnreadCount(int count) {
        postUnreadCount = count;
    }

    public int getPostUnreadCount() {
        return postUnreadCount;
    }

    /**
     * Unread messages over all conversations.
     */
    public int getChatUnreadCount() {
        long count = 0;
        for (TIMConversation conversation : TIMManager.getInstance().getConversationList()) {
            count += conversation.getUnreadMessageNum();
        }
        return (int) count;
    }

    public int getLikeUnreadCount() {
        return likeUnreadCount;
    }

    public void setLikeUnreadCount(int count) {
        likeUnreadCount = count;
    }

    /**
     * Asks the server for both counts; they change when the answer arrives.
     */
    public void refresh() {
        UgcPostApi.fetchUnread((rsp, error) -> {
            if (error == null) {
                postUnreadCount = rsp.getPostCnt();
                likeUnreadCount = rsp.getLikeCnt();
            }
        });
    }
}
