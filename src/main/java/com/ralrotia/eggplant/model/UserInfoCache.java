/*
 * Keeps one shared, id-keyed cache of user info and fills it from the remote user-info service on
 * demand. loadUsers splits the requested ids into cached hits and misses under the instance lock,
 * and answers at once when nothing is missing. Otherwise it fetches only the misses, stores them
 * through cacheUsers, then rebuilds the answer with getUsers. Every map access locks the instance,
 * but the request itself runs outside the lock.
 */
package com.ralrotia.eggplant.model;

import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.session.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bellenor.QzUserComm;

public class UserInfoCache {
    public interface UserInfoCallback {
        void onUsersLoaded(List<UserInfo> users);
        void onLoadError(int errorCode, String errorMsg);
    }

    //单例实现
    private static class InstanceHolder {
        /**
         * The holder class is initialized only on the first getInstance call, so the instance is
         * created lazily and thread-safely.
         */
        private static final UserInfoCache instance = new UserInfoCache();
    }

    public static final UserInfoCache getInstance() {
        return InstanceHolder.instance;
    }

    //用户信息缓存
    Map<Long, UserInfo> userMap = new HashMap<>();

    //从缓存获取单个用户信息
    public UserInfo getUser(long uid) {
        synchronized (this) {
            return userMap.get(uid);
        }
    }

    /**
     * Puts a user fetched elsewhere (e.g. with a home page) into the cache, replacing the entry of
     * the same id.
     */
    public void update(UserInfo user) {
        // Null users and non-positive ids are ignored, so this path never stores an id of 0 or
        // below.
        if (user == null || user.userId <= 0) {
            return;
        }
        synchronized (this) {
            userMap.put(user.userId, user);
        }
    }

    //从缓存获取多个用户信息
    public List<UserInfo> getUsers(List<Long> uids) {
        List<UserInfo> users = new ArrayList<>();
        synchronized (this) {
            for (Long uid : uids) {
                // Ids with no entry are dropped, so for ids [1, 2] with only 2 cached the result
                // holds one user.
                UserInfo u = userMap.get(uid.longValue());
                if (u != null) {
                    users.add(u);
                }
            }
        }
        return users;
    }

    //读取不存在的用户信息，并回调
    public void loadUsers(List<Long> uids, UserInfoCallback callback){
        List<UserInfo> cachedUsers = new ArrayList<>();
        List<Long> remainUids = new ArrayList<>();
        synchronized (this) {
            for (Long id : uids) {    //遍历所有用户id
                UserInfo u = userMap.get(id);   //从缓存读取
                if (u != null) {    //找到用户
                    cachedUsers.add(u);
                } else {    //如果用户信息没有从缓存读到，把id加入到remainUids列表中
                    remainUids.add(id);
                }
            }
        }
        //如果缓存用户信息足够，直接回调成功
        if (remainUids.size() == 0) {
            if (callback != null) callback.onUsersLoaded(cachedUsers);
            return;
        }
        //缓存用户信息不足，请求剩余用户信息
        UserInfoService.getUserInfoList(UserManager.getInstance().userInfo, remainUids, new UserInfoService.UserInfoListCallback() {
            @Override
            public void onSuccess(long total, List<QzUserComm.QZUserInfo> users) {
                // Only a total of exactly 1 stores the fetched users; any other total reports null
                // instead of a list.
                if (total == 1) {
                    cacheUsers(users);
                    // The reply follows the order of uids and leaves out ids the server did not
                    // return.
                    if (callback != null) callback.onUsersLoaded(getUsers(uids));
                } else if (callback != null) {
                    callback.onUsersLoaded(null);
                }
            }
            @Override
            public void onError(int errCode, String errMsg) {
                //请求失败，回调错误
                if (callback != null) callback.onLoadError(errCode, errMsg);
            }
        });
    }

    //合并多个用户信息
    private void cacheUsers(List<QzUserComm.QZUserInfo> users) {
        synchronized (this) {
            for (QzUserComm.QZUserInfo qzUser : users) {
                UserInfo u = UserInfo.fromQZUserInfo(qzUser);   //转换为缓存用的用户信息
                if (u != null && u.userId > 0) {    //保存到缓存
                    userMap.put(u.userId, u);
                }
            }
        }
    }
}
