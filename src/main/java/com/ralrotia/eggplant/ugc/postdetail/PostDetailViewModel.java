/*
 * Drives a post detail screen from a DetailPostSource read out of the launching intent. It sends
 * delete, like, unlike, follow, like-status and live-status requests for whichever post and author
 * the source currently points at, and publishes the results through LiveData fields that the
 * screen observes. Most callbacks capture the post id or user id at request time and compare it
 * with the source's current one before posting, so a late reply for a post no longer shown is
 * dropped. Nearly every method dereferences source, which only parseIntent sets. A successful
 * delete or follow is also broadcast over LiveEventBus.
 */
package com.ralrotia.eggplant.ugc.postdetail;

import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.relation.RelationManager.RelationType;
import com.ralrotia.eggplant.im.custome.greet.GreetHelper;
import com.ralrotia.eggplant.service.LiveStatusApi;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserLiveStatus;
import com.ralrotia.eggplant.room.bottomview.BottomActionSheet;
import com.ralrotia.eggplant.ugc.publish.UgcPostApi;
import com.ralrotia.eggplant.ugc.publish.data.DetailPostSource;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;
import com.ralrotia.network.ApiError;
import com.ralrotia.route.DMRouter;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import bellenor.FcgiQzPost;

public class PostDetailViewModel extends ViewModel {

    private static final String TAG = "PostDetailViewModel";

    /**
     * Set only by parseIntent; stays null when the intent is null.
     */
    private DetailPostSource source; // 动态详情源数据
    /**
     * When true, fetchLiveStatus sends no request and enterRoom does nothing.
     */
    private boolean fromRoom; // 是否来自房间
    /**
     * Filled by fetchLiveStatus when the author is live and read by enterRoom; it stays 0 until
     * then and is not reset when a later check finds the author offline.
     */
    private long roomId; // 房间id
    /**
     * Read from the intent with default -1 and passed to PostDetailTracker.reportLiveStatus.
     */
    private int statFrom; // 上报用来源

    private MutableLiveData<Boolean> liveStatus = new MutableLiveData<>(); // 直播状态
    private MutableLiveData<Boolean> likeStatus = new MutableLiveData<>(); // 点赞状态
    private MutableLiveData<Integer> likeCount = new MutableLiveData<>(); // 点赞数量
    private MutableLiveData<Boolean> deleteSuccess = new MutableLiveData<>(); // 删除是否成功
    private MutableLiveData<RelationManager.RelationType> relationType = new MutableLiveData<>(); // 关系类型
    /**
     * Only increaseActionCount changes this value.
     */
    private MutableLiveData<Integer> actionCount = new MutableLiveData<>(); // 动作执行次数

    /**
     * 展示删除弹窗
     *
     * @param context 界面上下文
     */
    public void showDeleteDialog(Activity context) {
        // deletePost is wired to the confirm action, so no request is sent until the user
        // confirms.
        new BottomActionSheet(context)
                .setMessage("确定删除此动态?")
                .setConfirmText("删除")
                .setOnConfirmListener(this::deletePost)
                .show();
    }

    /**
     * 删除动态
     */
    private void deletePost() {
        // The post is read from source when the call is made. The callback then removes that same
        // post.
        UgcPostInfo requestPost = source.getCurrentPost();
        Log.d(TAG, "doDeletePost: request deletePostId = " + source.getCurrentPostId());
        UgcPostApi.deletePost(source.getCurrentPostId(), (code, error) -> onDeleteResponse(requestPost, code, error));
    }

    /**
     * 删除的接口回包
     *
     * @param code  错误码
     * @param error 错误
     */
    private void onDeleteResponse(UgcPostInfo requestPost, int code, @Nullable ApiError error) {
        if (error == null) {
            Log.d(TAG, "doDeletePost: response success, code = " + code);
            UgcPostInfo post = requestPost;
            source.removePost(post); // 删除动态
            // postValue is used so the result can be delivered from whichever thread runs the API
            // callback.
            deleteSuccess.postValue(true); // 触发删除事件

            // A false first element marks a deletion; UgcPriseListActivity.onPersonPagePostChanged
            // removes the matching post only in that case.
            Pair<Boolean, UgcPostInfo> eventPair = new Pair<>(false, post);
            LiveEventBus.get("event_person_page_post").post(eventPair); // 通知移除删除的动态
        } else {
            // On failure nothing is posted, so deleteSuccess observers see no change.
            Logger.logError(TAG, "doDeletePost: response fail, error = " + error + ", code = " + code);
        }
    }

    /**
     * 对动态点赞
     */
    public void likePost() {
        Log.d(TAG, "doLikePost: request likePostId = " + source.getCurrentPostId());
        String requestPostId = source.getCurrentPostId();
        // Action code 1 goes to the same likePost call that unlikePost uses with 2.
        UgcPostApi.likePost(source.getCurrentPostId(), 1, (code, error) -> onLikeResponse(requestPostId, code, error));
    }

    /**
     * 点赞接口回包
     *
     * @param code  错误码
     * @param error 错误
     */
    private void onLikeResponse(String requestPostId, int code, @Nullable ApiError error) {
        if (error == null) {
            Log.d(TAG, "doLikePost: response success");
            // The reply is applied only while the requested post is still the current one.
            if (requestPostId.equals(source.getCurrentPostId())) {
                likeStatus.postValue(true);
                // The count is raised from the last shown value rather than re-fetched: 4 becomes
                // 5, and with no value yet currentLikeCount gives 0, so the result is 1.
                likeCount.postValue(currentLikeCount() + 1);
            }
        } else {
            Logger.logError(TAG, "doLikePost: response fail, error = " + error);
            if (requestPostId.equals(source.getCurrentPostId())) {
                // A failed like shows the post as not liked, but only while that post is still
                // current.
                likeStatus.postValue(false);
            }
        }
    }

    /**
     * 给动态取消点赞
     */
    public void unlikePost() {
        Log.d(TAG, "doUnLikePost: request unLikePostId = " + source.getCurrentPostId());
        // Action code 2 selects the unlike variant of the call used by likePost.
        UgcPostApi.likePost(source.getCurrentPostId(), 2, this::onUnlikeResponse);
    }

    /**
     * 取消点赞接口回包
     *
     * @param code  错误码
     * @param error 错误
     */
    private void onUnlikeResponse(int code, @Nullable ApiError error) {
        if (error == null) {
            Log.d(TAG, "doUnLikePost: response unlike success");
            likeStatus.postValue(false);
            // The count is derived from the last shown value, so 5 becomes 4; with no value yet
            // currentLikeCount gives 0.
            likeCount.postValue(currentLikeCount() - 1);
        } else {
            Logger.logError(TAG, "doUnLikePost: response unlike fail, error = " + error);

            // A failed unlike leaves the post shown as liked.
            likeStatus.postValue(true);
        }
    }

    /**
     * 查询关注状态
     */
    public void fetchFollowStatus() {
        // For the user's own post no relation is fetched; actionCount is bumped directly instead.
        if (isSelf()) { // 是自己时，
            increaseActionCount(); // 手动增加动作完成数
            return;
        }

        // The relation is looked up from the signed-in user to the post's author.
        long uid = UserManager.getInstance().userInfo.userId;
        long followUid = source.getCurrentUserId();
        Log.d(TAG, "fetchFollowStatus: request followUid = " + followUid);
        FollowApi.getRelation(uid, source.getCurrentUserId(), new FollowApi.RelationCallback() {
            @Override
            public void onRelation(RelationManager.RelationType relationType) {
                long curUid = source.getCurrentUserId();
                Log.d(TAG, "fetchFollowStatus response success, type = " + relationType + ", curUid = " + curUid);
                // followUid was captured at request time, so a reply about an author no longer
                // shown is dropped.
                if (curUid == followUid) {
                    PostDetailViewModel.this.relationType.postValue(relationType);
                }
            }

            @Override
            public void onError(int code, String error) {
                // Errors are only logged, so getRelation keeps returning its previous value, or
                // NONE if none was ever posted.
                Logger.logError(TAG, "fetchFollowStatus response error, code = " + code + ", error = " + error);
            }
        });
    }

    /**
     * 关注按钮点击了
     */
    public void onActionClick() {
        // getRelation falls back to NONE, so a click before the relation has loaded starts a
        // follow.
        RelationType type = getRelation();
        // The switch has no default, so any RelationType value not listed here does nothing.
        switch (type) {
            case NONE: // 立即关注，
            case FOLLOWER: {
                follow(); // 关注
                break;
            }
            case FOLLOWING:
            // Once the user follows the author, the button opens a chat with them instead of
            // following again.
            case FRIEND: { // 跳转聊天窗口
                UserInfo userInfo = source.getCurrentUser();
                DMRouter.getInstance().build("chat")
                        .withObject("userInfo", (Parcelable) userInfo)
                        .withValue("fromType", 5)
                        .jump();
                break;
            }
        }
    }

    /**
     * 关注用户
     */
    private void follow() {
        // Both values are captured before the request: the callback checks that the author is
        // still shown and derives the new relation from the one held at click time.
        long followUid = source.getCurrentUserId();
        RelationType requestType = getRelation();
        Log.d(TAG, "doFollow: request followUid = " + source.getCurrentUserId());
        RelationManager.getInstance().follow(source.getCurrentUserId(), new FollowApi.FollowCallback() {
            @Override
            public void onSuccess() {
                // The new relation is derived from the one held when the follow was requested: NONE
                // becomes FOLLOWING, FOLLOWER becomes FRIEND, and any other value is kept.
                RelationType nextType = requestType;
                Log.d(TAG, "doFollow response success, userRelationType = " + nextType);
                if (nextType == RelationType.NONE) {
                    nextType = RelationType.FOLLOWING;
                } else if (nextType == RelationType.FOLLOWER) {
                    nextType = RelationType.FRIEND;
                }

                // Only relationType depends on the author still being shown; the greeting and the
                // event below are sent either way.
                if (source.getCurrentUserId() == followUid) {
                    relationType.postValue(nextType);
                }
                GreetHelper.sendGreet(followUid, nextType, true, 3);

                Pair<RelationType, Long> eventPair = new Pair<>(nextType, followUid);
                // Listeners on "event_follow" receive the new relation paired with the followed
                // author's id.
                LiveEventBus.get("event_follow").post(eventPair);

            }

            @Override
            public void onFailure(int code, String error) {
                // Failure posts nothing, so relationType keeps the value held before the click.
                Logger.logError(TAG, "doFollow response fail, code = " + code + ", error = " + error);
            }
        });
    }


    /**
     * 查询动态点赞状态
     */
    public void fetchLikeStatus() {
        String requestPostId = source.getCurrentPostId();
        Log.d(TAG, "fetchLikeStatus: request requestPostId = " + requestPostId);
        UgcPostApi.fetchLikeStatus(source.getCurrentPostId(),
                ((item, error) -> onLikeStatusResponse(requestPostId, item, error)));
    }

    /**
     * 点赞状态接口回复
     *
     * @param requestPostId 请求点赞的动态id
     * @param statItem      点赞状态权限
     * @param error         错误
     */
    private void onLikeStatusResponse(String requestPostId, FcgiQzPost.QzPostStatItem statItem,
                                      ApiError error) {
        String curPostId = source.getCurrentPostId(); // 当前动态id
        if (error == null) {
            Log.d(TAG, "fetchLikeStatus: response success, commentCnt = " + statItem.getCommentCnt() +
                    ", likeCnt = " + statItem.getPostsLikeCnt() + ", checkLike = " + statItem.getCheckLike() +
                    ", curPostId = " + curPostId);
            // Only the still-current post gets the fetched liked flag and count.
            if (requestPostId.equals(curPostId)) {
                likeStatus.postValue(statItem.getCheckLike());
                likeCount.postValue(statItem.getPostsLikeCnt());
            }
        } else {
            Logger.logError(TAG, "fetchLikeStatus: response fail, error = " + error + ", curPostId = " + curPostId);
            if (requestPostId.equals(curPostId)) {
                // On failure the post is shown as not liked, and likeCount is left unchanged.
                likeStatus.postValue(false);
            }
        }
    }

    /**
     * 查询直播状态
     */
    public void fetchLiveStatus() {
        // When opened from a room, liveStatus is never posted by this method; only actionCount is
        // bumped.
        if (fromRoom) {
            increaseActionCount(); // 手动增加动作完成数
            return;
        }

        // The API takes a list of user ids; here it holds only the author.
        List<Long> liveUid = new ArrayList<>();
        long requestLiveUid = source.getCurrentUser().userId;

        liveUid.add(requestLiveUid);

        Log.d(TAG, "fetchLiveStatus: request liveUid = " + requestLiveUid);
        LiveStatusApi.fetchLiveStatus(liveUid, new LiveStatusApi.LiveStatusCallback() {
            @Override
            public void onSuccess(Map<Long, UserLiveStatus> userLiveStatusMap) {
                long curUid = source.getCurrentUser().userId; // 当前动态的用户id
                Log.d(TAG, "fetchLiveStatus: response success, userLiveStatusMap = "
                        + Arrays.toString(userLiveStatusMap.values().toArray()) + ", curUid = " + curUid);
                // Both checks must hold: the map has an entry for the current author, and that
                // author is the one requested. A reply about an earlier author therefore posts
                // false.
                if (userLiveStatusMap.containsKey(curUid) && curUid == requestLiveUid) {
                    UserLiveStatus status = userLiveStatusMap.get(curUid);
                    // Status 1 and 2 both count as live; any other value, or a null entry, shows
                    // not live.
                    if (status != null && (status.status == 1 || status.status == 2)) { // 直播中
                        // roomId is stored before liveStatus is posted, so observers that call
                        // enterRoom use this room.
                        roomId = status.roomId;
                        liveStatus.postValue(true);
                        PostDetailTracker.reportLiveStatus(source.getCurrentPost(), roomId, statFrom);
                    } else {
                        liveStatus.postValue(false);
                    }

                } else {
                    liveStatus.postValue(false);
                }
            }

            @Override
            public void onFail(String errorMsg) {
                Logger.logError(TAG, "fetchLiveStatus: response fail, error = " + errorMsg);
                liveStatus.postValue(false);
            }
        });
    }

    /**
     * 解析界面跳转intent
     *
     * @param intent 界面intent数据
     */
    public void parseIntent(Intent intent) {
        if (intent != null) {
            // With a missing extra, source becomes null, fromRoom false and statFrom -1.
            source = intent.getParcelableExtra("intent_detail_post");
            fromRoom = intent.getBooleanExtra("intent_from_room", false);
            statFrom = intent.getIntExtra("intent_stat_from", -1);
        }
    }

    /**
     * 进入直播间
     */
    public void enterRoom() {
        // Outside a room this jumps with the stored roomId, which is 0 if fetchLiveStatus never
        // found the author live.
        if (!fromRoom) {
            DMRouter.getInstance().build("room")
                    .withValue("roomId", roomId)
                    .withValue("source", 10)
                    .jump();
        }
    }

    /**
     * 取详情动态源数据
     *
     * @return 详情动态源数据
     */
    public DetailPostSource getSource() {
        return source;
    }

    /**
     * 取动态id
     *
     * @return 动态id
     */
    public String getPostId() {
        return source.getCurrentPostId();
    }

    /**
     * 取直播状态
     *
     * @return 直播状态livedata
     */
    public MutableLiveData<Boolean> getLiveStatus() {
        return liveStatus;
    }

    /**
     * 取点赞状态
     *
     * @return 点赞状态livedata
     */
    public MutableLiveData<Boolean> getLikeStatus() {
        return likeStatus;
    }

    /**
     * 取点赞数量
     *
     * @return 点赞数量livedata
     */
    public MutableLiveData<Integer> getLikeCount() {
        return likeCount;
    }

    /**
     * 取删除是否成功
     *
     * @return 删除是否成功livedata
     */
    public MutableLiveData<Boolean> getDeleteSuccess() {
        return deleteSuccess;
    }

    /**
     * 取关系类型
     *
     * @return 关系类型livedata
     */
    public MutableLiveData<RelationType> getRelationType() {
        return relationType;
    }

    /**
     * 取动作次数
     *
     * @return 动作次数livedata
     */
    public MutableLiveData<Integer> getActionCount() {
        return actionCount;
    }

    /**
     * 是否已经点过赞
     *
     * @return 是否点赞
     */
    public boolean isLiked() {
        // An unset likeStatus counts as not liked.
        if (likeStatus.getValue() != null) {
            return likeStatus.getValue();
        }

        return false;
    }

    /**
     * 取当前点赞数量
     *
     * @return 当前点赞数量
     */
    private int currentLikeCount() {
        // An unset count counts as 0, which the like and unlike handlers add to or subtract from.
        if (likeCount.getValue() != null) {
            return likeCount.getValue();
        }
        return 0;
    }

    /**
     * 取房间id
     *
     * @return 房间id
     */
    public long getRoomId() {
        return roomId;
    }

    /**
     * 取来源， 用作埋点
     *
     * @return 来源
     */
    public int getStatFrom() {
        return statFrom;
    }

    /**
     * 取关系类型
     *
     * @return 当前关系
     */
    public RelationType getRelation() {
        // NONE is returned until a relation has been posted and dispatched; because postValue
        // delivers later on the main thread, a value just posted may not be visible here yet.
        if (relationType.getValue() != null) {
            return relationType.getValue();
        }

        return RelationType.NONE;
    }

    /**
     * 是否是自己
     *
     * @return true 表示应该是自己
     */
    public boolean isSelf() {
        // fetchFollowStatus uses this to skip the relation request on the user's own posts.
        return UserManager.getInstance().userInfo.userId == source.getCurrentUserId();
    }

    /**
     * 增加动作完成次数
     */
    public void increaseActionCount() {
        int count = 0;
        if (actionCount.getValue() != null) {
            count = actionCount.getValue();
        }

        // Unlike the other LiveData writes this uses setValue, so it must run on the main thread.
        // Each call adds one, starting from 1.
        actionCount.setValue(++count);
    }
}
