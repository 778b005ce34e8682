/*
 * Routes every request to open a one-to-one chat. onIntercept takes the target user from a
 * Parcelable "userInfo" extra, or loads it by id through fetchUserAndJump. jumpToChatWithUser then
 * picks the chat type: system users get it directly, and other users get it from an asynchronous
 * relation lookup. openChatWithInfo builds the DMChatInfo and jumps. If any check fails along the
 * way, the navigation is dropped without notice.
 */
package com.ralrotia.eggplant.im;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.NumberUtils;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.route.DMRouteInterceptor;
import com.ralrotia.route.DMRouter;
import com.google.common.base.Strings;
import com.tencent.imsdk.TIMConversationType;

import java.util.Arrays;
import java.util.List;

/**
 * 进入聊天页面的统一入口，统一在这里进行错误拦截处理等
 */
public class ChatRouteInterceptor implements DMRouteInterceptor {
    @Override
    public void onIntercept(@NonNull DMRouter.DMRouteNavigator navigator) {
        Intent intent = navigator.getIntent();
        // Without an intent there is nothing to route, so no chat page opens.
        if (intent == null) {
            return;
        }

        // 如果带有 userInfo 直接跳转
        UserInfo userInfo = intent.getParcelableExtra("userInfo");
        // A missing entry point defaults to 0.
        int fromType = intent.getIntExtra("fromType", 0);
        if (userInfo != null) {
            jumpToChatWithUser(navigator, userInfo, fromType);
            return;
        }

        // 只有用户id参数，通过接口获取信息
        String userIdString = intent.getStringExtra("userId");
        // The string extra takes priority when present, so "123" becomes 123; otherwise the long
        // extra is used, and a missing extra yields 0.
        long userId = (userIdString != null) ? NumberUtils.toLong(userIdString) : intent.getLongExtra("userId", 0); // userId 参数有 long 和 string 两种类型
        fetchUserAndJump(navigator, userId, fromType);
    }

    public void fetchUserAndJump(DMRouter.DMRouteNavigator navigator, long userId, int fromType) {
        // 拉取 userid 对应的用户信息
        UserInfoCache.getInstance().loadUsers(Arrays.asList(userId), new UserInfoCache.UserInfoCallback() {
            @Override
            public void onUsersLoaded(List<UserInfo> result) {
                // Navigation only continues when exactly one user comes back; an empty or larger
                // result opens nothing.
                if (result != null && result.size() == 1) {
                    UserInfo userInfo = result.get(0);
                    jumpToChatWithUser(navigator, userInfo, fromType);
                }
            }

            @Override
            public void onLoadError(int errorCode, String message) {

            }
        });
    }

    /**
     * 统一打开聊天页面的方法，可以做些有效性判断
     */
    public void jumpToChatWithUser(DMRouter.DMRouteNavigator navigator, UserInfo userInfo, int fromType) {
        Activity currentActivity = AppContextHolder.getCurrentActivity();
        // A valid target needs a positive id and a non-empty nickname, and there must be a current
        // activity to navigate from.
        if (userInfo == null || userInfo.userId <= 0 || Strings.isNullOrEmpty(userInfo.nickName) ||
                currentActivity == null) {
            return;
        }

        // System users skip the relation lookup and always open as OFFICIAL with relation NONE.
        if (userInfo.isSystemUser()) {
            openChatWithInfo(navigator, userInfo, fromType,
                    DMChatInfo.ChatType.OFFICIAL, RelationManager.RelationType.NONE);
        } else {
            // 根据关系链决定聊天类型
            RelationManager.getInstance().fetchRelation(userInfo.userId, new FollowApi.RelationCallback() {
                @Override
                public void onRelation(RelationManager.RelationType type) {
                    DMChatInfo.ChatType chatType = DMChatInfo.ChatType.COMMON;
                    // Either follow direction makes a GREET chat, so FOLLOWING gives GREET while
                    // NONE stays COMMON.
                    if (type == RelationManager.RelationType.FOLLOWING || type == RelationManager.RelationType.FOLLOWER) {
                        chatType = DMChatInfo.ChatType.GREET;
                    }
                    openChatWithInfo(navigator, userInfo, fromType, chatType, type);
                }

                // When the lookup fails, the chat still opens as COMMON, carrying whatever
                // relation the manager reports locally for this user.
                @Override
                public void onError(int errorCode, String message) {
                    // 失败后默认为 COMMON 聊天
                    openChatWithInfo(navigator, userInfo, fromType,
                            DMChatInfo.ChatType.COMMON, RelationManager.getInstance().getRelationType(userInfo.userId));
                }
            });
        }
    }

    public void openChatWithInfo(DMRouter.DMRouteNavigator navigator, UserInfo userInfo, int fromType,
                                 DMChatInfo.ChatType chatType, RelationManager.RelationType relationType) {
        Activity currentActivity = AppContextHolder.getCurrentActivity();
        // The checks are repeated because this can run from an asynchronous relation callback,
        // after the current activity may have changed.
        if (userInfo == null || userInfo.userId <= 0 || Strings.isNullOrEmpty(userInfo.nickName) ||
                currentActivity == null) {
            return;
        }

        DMChatInfo chatInfo = new DMChatInfo();
        chatInfo.setType(TIMConversationType.C2C);
        chatInfo.setChatName(userInfo.nickName);
        // The conversation id is the decimal text of the user id, so 42 becomes "42".
        chatInfo.setId(userInfo.userId + "");
        UserInfo selfInfo = UserManager.getInstance().userInfo;
        // Without the signed-in user's own info the self fields cannot be filled, so no chat
        // opens.
        if (selfInfo == null) {
            return;
        }
        chatInfo.selfFaceUrl = selfInfo.iconUrl;
        chatInfo.targetFaceUrl = userInfo.iconUrl;
        chatInfo.selfId = selfInfo.userId;
        chatInfo.targetId = userInfo.userId;
        chatInfo.selfName = selfInfo.nickName;
        chatInfo.targetName = userInfo.nickName;
        chatInfo.enterFrom = fromType; // 页面入口，用于打点
        chatInfo.chatType = chatType;
        chatInfo.relationType = relationType;

        // The destination page receives everything through the single "chatInfo" object.
        navigator.withObject("chatInfo", chatInfo).jump();
    }
}
