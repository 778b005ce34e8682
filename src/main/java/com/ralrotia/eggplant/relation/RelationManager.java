/*
 * Keeps the signed-in user's following, follower and friend lists in memory, answers relation
 * questions from them, and sends follow requests through FollowApi. One shared instance is created
 * lazily through a holder class. A follow must pass a per-minute rate limit and a total cap before
 * the request goes out. On success the time is recorded and all three lists are refreshed. Each
 * refresh is guarded by its own in-flight flag, and when it ends it tells every registered
 * RelationListener whether it succeeded.
 */
package com.ralrotia.eggplant.relation;

import com.ralrotia.eggplant.session.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import bellenor.FcgiSns;

public class RelationManager {
    public enum RelationType{
        NONE, FOLLOWING, FOLLOWER, FRIEND;

        /**
         * userRelation is a FcgiSns.RelationType number, as the home page reports it.
         */
        public static RelationType fromRelation(int userRelation) {
            // The number goes through FcgiSns.RelationType and toRelationState. Anything that
            // mapping does not match, including a null enum, ends up as FRIEND.
            return getInstance().toRelationState(FcgiSns.RelationType.forNumber(userRelation));
        }
    }

    public List<RelationUser> followings = new ArrayList<>();
    public List<RelationUser> followers = new ArrayList<>();
    public List<RelationUser> friends = new ArrayList<>();

    /**
     * Each flag is set when its fetch starts and cleared in both the success and failure
     * callbacks. A second refresh of the same list while one is pending is therefore ignored.
     */
    private boolean fetchingFollowings = false;
    private boolean fetchingFollowers = false;
    private boolean fetchingFriends = false;

    // 记录每次关注的时间戳
    public List<Long> followTimestamps = new ArrayList<>();

    public interface RelationListener {
        void onRequestFollowingComplete(boolean success);
        void onRequestFollowerComplete(boolean success);
        void onRequestFriendsComplete(boolean success);
    }

    private static class InstanceHolder{
        /**
         * Class initialisation builds this on the first getInstance call, so it is created once
         * without explicit locking.
         */
        private static final RelationManager INSTANCE = new RelationManager();
    }

    private RelationManager() {}

    public static final RelationManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    // 判断是否关注某个用户
    public boolean isFollowing(long userId){
        // The signed-in user counts as followed by themself, so their own id gives true even
        // though hasFollowing would not.
        if (UserManager.getInstance().userId == userId) {
            return true;
        }

        for (RelationUser user : followings) {
            if (user.userId == userId) {
                return true;
            }
        }
        return false;
    }

    // 清除本地关注列表
    public void clearFollowings(){ followings.clear(); }

    // 清除本地粉丝列表
    public void clearFollowers() {
        followers.clear();
    }

    // 清除本地好友列表
    public void clearFriends() { friends.clear(); }

    // 向本地插入新的关注用户
    public void addFollowing(RelationUser user){
        // A user whose userId is already listed is dropped. New users go to the front, so the list
        // reads newest first.
        if (hasFollowing(user.userId)){
            return;
        }
        followings.add(0, user);
    }

    // 从本地删除某个关注用户
    public void removeFollowing(long uid) {
        // Only the first entry with this id is removed, and an id that is not present leaves the
        // list unchanged.
        RelationUser findUser = null;
        for (RelationUser user:followings){
            if (user.userId == uid) {
                findUser = user;
                break;
            }
        }
        if (findUser != null){
            followings.remove(findUser);
        }
    }

    // 使用用户ID向本地插入新的关注用户
    public void addFollowingId(long userId){
        boolean has = false;
        for (RelationUser user : followings) {
            if (user.userId == userId) {
                has = true;
                break;
            }
        }
        if (has){
            return;
        }
        // The new user carries only the id and is placed at the front, like addFollowing.
        RelationUser user = new RelationUser(userId);
        followings.add(0, user);
    }

    // 判断是否关注某个用户
    public boolean hasFollowing(long userId){
        for (RelationUser user:followings){
            if (user.userId == userId) {
                return true;
            }
        }
        return false;
    }

    // 向本地插入新的粉丝
    public void addFollower(RelationUser user){
        if (hasFollower(user.userId)){
            return;
        }
        followers.add(0, user);
    }

    // 判断某个用户是否在粉丝列表中
    public boolean hasFollower(long userId){
        for (RelationUser user:followers){
            if (user.userId == userId) {
                return true;
            }
        }
        return false;
    }

    // 向本地插入新的好友
    public void addFriend(RelationUser user){
        if (hasFriend(user.userId)){
            return;
        }
        friends.add(0, user);
    }

    // 判断是否与某个用户互为好友
    public boolean hasFriend(long userId){
        for (RelationUser user:friends){
            if (user.userId == userId) {
                return true;
            }
        }
        return false;
    }
    // UI层接口：关注用户
    public void follow(long userId, FollowApi.FollowCallback callback) {
        // 检查是否超过频率限制
        if (isFollowRateLimited()) {
            // The rate check runs before the cap check, so a user over both limits sees the rate
            // message. Both failures use code -1 and send no request.
            if (callback != null) {
                callback.onFailure(-1,"关注失败，操作太快啦，请稍后再试");
            }
            return;
        }

        // 检查是否达到关注上限
        if (isFollowLimitReached()) {
            if (callback != null) {
                callback.onFailure(-1,"关注失败，达到关注上限");
            }
            return;
        }

        long[] userIds = new long[1];
        userIds[0] = userId;
        long selfUserId = UserManager.getInstance().userId;
        // The API takes an array, so the single id is wrapped in a one-element array.
        FollowApi.followUsers(selfUserId, userIds, new FollowApi.FollowCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    // The caller hears of success before the timestamp is recorded and before the
                    // refresh starts. Lists it reads right away may not yet include the new
                    // following.
                    callback.onSuccess();
                }
                // 记录关注的时间戳
                followTimestamps.add(System.currentTimeMillis());

                // 刷新关注、粉丝、好友列表
                RelationManager.getInstance().refreshAll();
            }

            @Override
            public void onFailure(int code, String msg){
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        });
    }

    // 检查是否超过频率限制
    private boolean isFollowRateLimited() {
        // Follows from the last 60,000 ms are counted against 5, or 10 for VIP users. For example,
        // a non-VIP user who followed 10, 20, 30, 40 and 50 seconds ago has 5 in the window and is
        // refused until the oldest passes 60 seconds.
        int limit = 5;
        if (UserManager.getInstance().userInfo.isVip()){
            limit = 10;
        }

        long currentTime = System.currentTimeMillis();
        int countWithinMinute = 0;

        for (long timestamp : followTimestamps) {
            if (currentTime - timestamp < 60 * 1000) {
                countWithinMinute++;
            }
        }

        return countWithinMinute >= limit;
    }

    // 检查是否达到关注上限
    public boolean isFollowLimitReached() {
        // The cap compares the cached followings size, not a server count, with 500, or 2000 for
        // VIP. It is only as current as the last refresh or local add.
        int limit = 500;
        if (UserManager.getInstance().userInfo.isVip()){
            limit = 2000;
        }
        return followings.size() >= (limit);
    }

    public void fetchRelation(long userId, FollowApi.RelationCallback callback) {
        long selfUserId = UserManager.getInstance().userId;
        // Asking about oneself answers NONE at once, on the calling thread, with no request.
        if (selfUserId == userId) {
            if (callback != null) callback.onRelation(RelationType.NONE);
            return;
        }
        FollowApi.getRelation(selfUserId, userId, callback);
    }

    /**
     * The relation as the cached lists know it, without asking the server.
     */
    public RelationType getRelationType(long userId) {
        // Friend wins over following, and following over follower, so a user found in several
        // lists gets the first match.
        if (hasFriend(userId)) {
            return RelationType.FRIEND;
        } else if (hasFollowing(userId)) {
            return RelationType.FOLLOWING;
        } else if (hasFollower(userId)) {
            return RelationType.FOLLOWER;
        }
        return RelationType.NONE;
    }

    public RelationType toRelationState(FcgiSns.RelationType relationType) {
        // Any value not matched by the first three branches, including null, falls through to
        // FRIEND.
        if (relationType == FcgiSns.RelationType.RNil) {
            return RelationType.NONE;
        } else if (relationType == FcgiSns.RelationType.RFollow) {
            return RelationType.FOLLOWING;
        } else if (relationType == FcgiSns.RelationType.RBeFollowed) {
            return RelationType.FOLLOWER;
        } else {
            // 兜底
            return RelationType.FRIEND;
        }
    }

    // 刷新粉丝、关注、好友列表
    public void refreshAll() {
        // These start three independent requests, and each completion notifies listeners
        // separately, in whatever order they arrive.
        refreshFollowers();
        refreshFollowings();
        refreshFriends();
    }

    public void refreshFollowings() {
        // While a fetch is pending this returns at once. The caller then relies on the completion
        // of the fetch already running.
        if (fetchingFollowings) return;
        fetchingFollowings = true;
        long selfUserId = UserManager.getInstance().userId;
        FollowApi.fetchFollowing(selfUserId, new FollowApi.FollowListCallback() {
            @Override
            public void onSuccess() {
                // The flag is cleared before listeners run, so a listener may start a new refresh
                // from inside its callback.
                fetchingFollowings = false;
                notifyFollowingsLoaded(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                fetchingFollowings = false;
                notifyFollowingsLoaded(false);
            }
        });
    }

    public void refreshFollowers() {
        if (fetchingFollowers) return;
        fetchingFollowers = true;
        long selfUserId = UserManager.getInstance().userId;
        FollowApi.fetchFollowers(selfUserId, new FollowApi.FollowListCallback() {
            @Override
            public void onSuccess() {
                fetchingFollowers = false;
                notifyFollowersLoaded(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                fetchingFollowers = false;
                notifyFollowersLoaded(false);
            }
        });
    }

    public void refreshFriends() {
        if (fetchingFriends) return;
        fetchingFriends = true;
        long selfUserId = UserManager.getInstance().userId;
        FollowApi.fetchFriends(selfUserId, new FollowApi.FollowListCallback() {
            @Override
            public void onSuccess() {
                fetchingFriends = false;
                notifyFriendsLoaded(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                fetchingFriends = false;
                notifyFriendsLoaded(false);
            }
        });
    }

    public void notifyFollowingsLoaded(boolean ok) {
        // A set has no defined order, so listeners are called in no particular sequence.
        for (RelationListener listener : listeners) {
            listener.onRequestFollowingComplete(ok);
        }
    }

    public void notifyFollowersLoaded(boolean ok) {
        for (RelationListener listener : listeners) {
            listener.onRequestFollowerComplete(ok);
        }
    }

    public void notifyFriendsLoaded(boolean ok) {
        for (RelationListener listener : listeners) {
            listener.onRequestFriendsComplete(ok);
        }
    }



    /**
     * Adding an equal listener twice keeps one entry, so it is notified once and one remove call
     * unregisters it.
     */
    private Set<RelationListener> listeners = new HashSet<>();

    public void addListener(RelationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RelationListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }
}
