/*
 * Holds one conversation row for the talk list: peer id, timestamps, draft and the row's item
 * type. getName and getSignature read the peer's nickName and iconUrl from a UserInfo that is
 * looked up lazily from UserInfoCache and kept. Both return an empty string while no user is
 * found.
 */
package com.ralrotia.eggplant.im;

import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.tencent.imsdk.TIMConversationType;

public class TalkListData {

    public enum ItemType {
        ITEM_TITLE,
        ITEM_NORMAL,
        ITEM_MAX
    }

    public TIMConversationType conversationType = TIMConversationType.C2C;
    public long userId = 0;
    public UserInfo userInfo = null;
    public long timestamp = 0;
    public long seq = 0;
    public String draft = "";
    public ItemType itemType = ItemType.ITEM_NORMAL;


    public String getName() {

        if(resolveUserInfo() != null)
            return resolveUserInfo().nickName;
        return "";


    }

    public String getSignature() {

        if(resolveUserInfo() != null)
            return resolveUserInfo().iconUrl;
        return "";
    }

    /**
     * Returns the stored userInfo if present, otherwise looks it up by userId and stores the
     * result. A null lookup is not cached, so a later call tries the cache again.
     */
    private UserInfo resolveUserInfo() {

        if(userInfo != null)
            return userInfo;

        userInfo = UserInfoCache.getInstance().getUser(userId);
        return userInfo;
    }

}
