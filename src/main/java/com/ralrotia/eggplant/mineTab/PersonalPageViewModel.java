/*
 * Backs a user's profile page. parseIntent fills userId and entry flags from the launching Intent,
 * and the fetch methods then load profile data, post count, paged posts and live status, each
 * publishing to its own MutableLiveData for the page to observe. The relation held in
 * relationLiveData is shared state: the follow button, the more menu and the report parameters all
 * read it through getUserRelation. Follow and unfollow callbacks post an adjusted relation locally
 * instead of refetching the page. parseIntent must run first: fetchPageInfo rejects a userId of
 * zero or less, and the other fetches send whatever userId holds.
 */
package com.ralrotia.eggplant.mineTab;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.commonutils.NumberUtils;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.blacklist.BlacklistManager;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.im.ChatMoreMenu;
import com.ralrotia.eggplant.im.custome.greet.GreetHelper;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.model.UserLiveStatus;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.security.peach.PeachActivity;
import com.ralrotia.eggplant.security.peach.PeachInfo;
import com.ralrotia.eggplant.service.LiveStatusApi;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.ugc.publish.UgcPostApi;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;
import com.ralrotia.eggplant.utils.TaskScheduler;
import com.ralrotia.eggplant.utils.ToastUtils;
import com.ralrotia.report.EventReporter;
import com.ralrotia.report.ReportEventBuilder;
import com.ralrotia.route.DMRouter;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bellenor.FcgiUserprofile;
import bellenor.MvpImpeachEnum;

/**
 * Description: 用户个人主页 ViewModel
 */
public class PersonalPageViewModel extends ViewModel {

    private static final String TAG = "PP-PageVM";

    /**
     * Target user's id, set only by parseIntent and 0 until then; isSelf compares it with the
     * signed-in user's id.
     */
    private long userId;
    /**
     * When true, a successful follow skips the success toast; parseIntent and setSayHello set it.
     */
    private boolean isSayHello;
    /**
     * While true, fetchLiveStatus and jumpToLiveRoom both return without doing anything.
     */
    private boolean isFromRoom;
    private boolean isFromShare;
    /**
     * Defaults to true when the intent lacks the extra, unlike the other flags, which default to
     * false.
     */
    private boolean isExpanded;
    // 当前 userId 对应 roomId
    private long liveRoomId;

    // image post list paging
    private boolean hasMore = true;
    /**
     * Count of raw items received so far, sent as the next page's offset; it grows by the response
     * size before conversion.
     */
    private int postOffset;
    /**
     * In-flight guard for fetchPostList, set before each request and cleared first in its callback
     * on success and failure alike.
     */
    private boolean isFetchingPost;
    /**
     * Accumulates every converted page; the same list instance is posted each time, so observers
     * see it grow.
     */
    private List<UgcPostInfo> postList = new ArrayList<>();

    /**
     * Empty until fetchPageInfo succeeds; getUserRelation treats the empty state as NONE.
     */
    private MutableLiveData<RelationManager.RelationType> relationLiveData = new MutableLiveData<>();
    private MutableLiveData<FcgiUserprofile.FcgiQZGetUserHomePageRsp> pageInfoLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> liveStatusLiveData = new MutableLiveData<>();
    private MutableLiveData<List<UgcPostInfo>> postListLiveData = new MutableLiveData<>();
    /**
     * Holds the total from fetchPostCount, or 0 after a failed request.
     */
    private MutableLiveData<Integer> postCountLiveData = new MutableLiveData<>();

    /**
     * fetch page info
     */
    public void fetchPageInfo() {
        // A non-positive id means parseIntent found no usable id, so only an error toast is shown
        // and no request is sent.
        if (userId <= 0) {
            new ToastMessage(AppContextHolder.getCurrentActivity(), "参数错误", ToastMessage.ToastType.ERROR).show();
            return;
        }
        UserInfoService.fetchHomePage(UserManager.getInstance().userInfo, userId, new UserInfoService.HomePageCallback() {
            @Override
            public void onSuccess(FcgiUserprofile.FcgiQZGetUserHomePageRsp fcgiQZGetUserHomePageRsp) {
                // The raw response goes out on the event bus before this ViewModel's own LiveData
                // are updated.
                LiveEventBus.get("event_person_page_info").post(fcgiQZGetUserHomePageRsp);
                // Updates run as an async task, so postValue is used, which LiveData allows from
                // any thread.
                AsyncTasks.execute(() -> updatePageState(fcgiQZGetUserHomePageRsp));
            }

            private void updatePageState(FcgiUserprofile.FcgiQZGetUserHomePageRsp fcgiQZGetUserHomePageRsp) {
                // Converts the response's relation field into the RelationType that the follow
                // button, menu and report parameters read.
                relationLiveData.postValue(RelationManager.RelationType.fromRelation(fcgiQZGetUserHomePageRsp.getUserRelation()));
                pageInfoLiveData.postValue(fcgiQZGetUserHomePageRsp);
            }

            @Override
            public void onFailure(String error) {
                Logger.error(TAG, "fetchPageInfo response fail, error = " + error);
                // Failure only logs and toasts; the LiveData keep their previous values.
                AsyncTasks.execute(() -> showError());
            }

            private void showError() {
                showNetworkError();
            }
        });
    }

    /**
     * load more image post
     */
    public void loadMorePosts() {
        // Extra calls made while a request is running, or after the last page, return early inside
        // fetchPostList.
        fetchPostList();
    }

    /**
     * fetch post count
     */
    public void fetchPostCount() {
        // Requests a one-item page at offset 0 with cursor 0 and uses only totalCount; the
        // returned list is logged and discarded.
        UgcPostApi.fetchPostList(userId, 0, 1, 0L,
                (postDetailList, totalCount, error) -> {
                    if (error == null) {
                        Log.d(TAG, "fetchPostCount: response success, totalCount = " + totalCount
                                + ", postDetailList = " + postDetailList);
                        postCountLiveData.postValue(totalCount);
                    } else {
                        Logger.error(TAG, "fetchPostCount: response fail, error = " + error);
                        postCountLiveData.postValue(0);
                        showNetworkError();
                    }
                });
    }

    /**
     * fetch post list
     */
    private void fetchPostList() {
        Log.d(TAG, "fetchPostList: fetchHasMore = " + hasMore);
        // hasMore turns false once a response shows postList already holds totalCount items.
        if (!hasMore) {
            Log.d(TAG, "fetchPostList: no more post");
            return;
        }
        if (isFetchingPost) {
            Log.d(TAG, "fetchPostList: is fetching post now");
            return;
        }
        // Set before the request so a second call made before the callback arrives is rejected.
        isFetchingPost = true;
        // Pages of 15 are requested by both offset and the last loaded post id; the first call
        // sends offset 0 and cursor 0.
        UgcPostApi.fetchPostList(userId, postOffset, 15, getLastPostId(),
                (postDetailList, totalCount, error) -> {
                    isFetchingPost = false;
                    if (error == null) {
                        if (postDetailList != null) {
                            Log.d(TAG, "fetchPostList: response success, totalCount = " + totalCount
                                    + ", postDetailList = " + postDetailList);
                            // Example: a full first page moves the offset from 0 to 15, a second
                            // full page to 30.
                            postOffset += postDetailList.size();
                            postList.addAll(UgcPostInfo.fromFullInfoList(postDetailList));
                            postListLiveData.postValue(postList);
                            // Example: totalCount 20, the first page of 15 gives 15 < 20 so paging
                            // continues, and a second page of 5 reaches 20 and ends it. A null
                            // list or an error leaves offset and hasMore unchanged, so the next
                            // call retries the same page.
                            hasMore = postList.size() < totalCount;
                        } else {
                            Log.d(TAG, "fetchPostList: response fail, totalCount = " + totalCount);
                        }
                    } else {
                        Logger.error(TAG, "fetchPostList: response fail, error = " + error);
                    }
                });
    }

    /**
     * Paging cursor: the last loaded post's id converted to long, or 0 when nothing is loaded yet.
     */
    private long getLastPostId() {
        if (postList == null || postList.size() == 0) {
            return 0L;
        }
        return NumberUtils.toLong(postList.get(postList.size() - 1).getPostId());
    }

    /**
     * show chat more menu
     */
    public void showMoreMenu() {
        ChatMoreMenu chatMoreMenu = new ChatMoreMenu(AppContextHolder.getCurrentActivity());
        // On the signed-in user's own page setMenuFlags is not called at all.
        if (!isSelf()) {
            RelationManager.RelationType relationType = getUserRelation();
            // Users the viewer follows (FOLLOWING or FRIEND) get flags 22, everyone else gets 6.
            if (relationType == RelationManager.RelationType.FOLLOWING
                    || relationType == RelationManager.RelationType.FRIEND) {
                chatMoreMenu.setMenuFlags(22);
            } else {
                chatMoreMenu.setMenuFlags(6);
            }
        }
        chatMoreMenu.setListener(new ChatMoreMenu.ChatMoreMenuListener() {
            @Override
            public void onCancel() {
                ReportEventBuilder.getInstance().report("chat_thread_more_options_cancel_click");
            }

            @Override
            public void onItemClick(int type) {
                // Types 2, 4 and 16 open the report screen, block the user, or unfollow; any other
                // type is ignored.
                switch (type) {
                    case 2:
                        reportUser();
                        break;
                    case 4:
                        BlacklistManager.getInstance().blockUser(AppContextHolder.getCurrentActivity(), userId);
                        break;
                    case 16:
                        unfollowUser();
                        break;
                }
            }
        }).show();
    }

    /**
     * follow button on click
     */
    public void onFollowButtonClick() {
        // NONE or FOLLOWER (only the target follows the viewer) triggers a follow; FOLLOWING or
        // FRIEND opens the chat instead.
        switch (getUserRelation()) {
            case NONE:
            case FOLLOWER:
                followUser();
                break;

            case FOLLOWING:
            case FRIEND:
                openChat();
                break;

            default:
        }
    }

    /**
     * fetch live status
     */
    public void fetchLiveStatus() {
        // When opened from a room no request is made, so liveStatusLiveData never receives a
        // value.
        if (isFromRoom) {
            return;
        }
        // The API takes a list, but only the target user is queried.
        List<Long> userIdList = new ArrayList<>();
        userIdList.add(userId);
        LiveStatusApi.fetchLiveStatus(userIdList, new LiveStatusApi.LiveStatusCallback() {
            @Override
            public void onSuccess(Map<Long, UserLiveStatus> userLiveStatusMap) {
                Log.d(TAG, "fetchLiveStatus: response success, userLiveStatusMap = "
                        + Arrays.toString(userLiveStatusMap.values().toArray()));
                if (userLiveStatusMap.containsKey(userId)) {
                    UserLiveStatus liveStatus = userLiveStatusMap.get(userId);
                    // Only status 1 or 2 counts as live, and then the room id is kept for
                    // jumpToLiveRoom. A missing entry, a null status, any other code or a failed
                    // request all post false.
                    if (liveStatus != null && (liveStatus.status == 1 || liveStatus.status == 2)) {
                        liveRoomId = liveStatus.roomId;
                        liveStatusLiveData.postValue(true);
                        LiveEntranceHelper.onUserLive();
                    } else {
                        liveStatusLiveData.postValue(false);
                    }
                } else {
                    liveStatusLiveData.postValue(false);
                }
            }

            @Override
            public void onFail(String error) {
                Logger.error(TAG, "fetchLiveStatus: response fail, error = " + error);
                liveStatusLiveData.postValue(false);
            }
        });
    }

    /**
     * report user
     */
    private void reportUser() {
        // The click is reported even when nothing opens: the report screen is shown only if the
        // target is in UserInfoCache.
        ReportEventBuilder.getInstance().report("chat_thread_more_options_report_click");
        PeachInfo peachInfo = new PeachInfo();
        UserInfo userInfo = UserInfoCache.getInstance().getUser(userId);
        if (userInfo != null) {
            peachInfo.sceneType = MvpImpeachEnum.EnumScene.IMCHAT_VALUE;
            peachInfo.targetUid = userId;
            peachInfo.targetNick = userInfo.nickName;
            peachInfo.targetAvatar = userInfo.iconUrl;
            peachInfo.targetGender = userInfo.gender;
            PeachActivity.showPeachActivity(peachInfo);
        }
    }

    /**
     * do attention
     */
    private void followUser() {
        EventReporter.report("profile_follow_button_click", getReportParams());
        RelationManager.getInstance().follow(userId, new FollowApi.FollowCallback() {
            @Override
            public void onSuccess() {
                // The new relation is derived from the old one: NONE becomes FOLLOWING and
                // FOLLOWER becomes FRIEND; other values are posted unchanged.
                RelationManager.RelationType relationType = getUserRelation();
                Log.d(TAG, "doFollow: response success, userRelationType = " + relationType);
                if (relationType == RelationManager.RelationType.NONE) {
                    relationType = RelationManager.RelationType.FOLLOWING;
                } else if (relationType == RelationManager.RelationType.FOLLOWER) {
                    relationType = RelationManager.RelationType.FRIEND;
                }
                relationLiveData.postValue(relationType);
                if (!isSayHello) {
                    ToastUtils.show(AppContextHolder.getCurrentActivity(), "关注成功");
                }
                // A greeting is sent after each successful follow, carrying the derived relation.
                GreetHelper.sendGreet(userId, relationType, true, 3);
                EventReporter.report("profile_follow_success", getReportParams());
            }

            @Override
            public void onFailure(int code, String error) {
                Logger.error(TAG, "doFollow: response fail, code = " + code + ", error = " + error);
                // An empty server message is replaced by a default text before the toast.
                if (com.google.common.base.Strings.isNullOrEmpty(error)) {
                    error = "关注失败, 请重试";
                }
                ToastUtils.show(AppContextHolder.getCurrentActivity(), error);
                // The relation is unchanged on failure, so is_followed still reflects the state
                // before the attempt; error_code is added to the usual fields.
                Map params = getReportParams();
                params.put("error_code", String.valueOf(code));
                EventReporter.report("profile_follow_fail", params);
            }
        });
    }

    /**
     * do un attention
     */
    private void unfollowUser() {
        // Unlike followUser, this calls FollowApi directly, passing the signed-in user's id as the
        // actor.
        EventReporter.report("profile_unfollow_button_click", getReportParams());
        long[] userIdList = new long[]{userId};
        FollowApi.unfollowUsers(UserManager.getInstance().userInfo.userId, userIdList, new FollowApi.FollowCallback() {
            @Override
            public void onSuccess() {
                // Mirrors the follow case: FOLLOWING becomes NONE and FRIEND becomes FOLLOWER.
                // refreshAll then resyncs RelationManager, since this call bypassed it.
                RelationManager.RelationType userRelationType = getUserRelation();
                Log.d(TAG, "doUnFollow: response success, userRelationType = " + userRelationType);
                if (userRelationType == RelationManager.RelationType.FOLLOWING) {
                    userRelationType = RelationManager.RelationType.NONE;
                } else if (userRelationType == RelationManager.RelationType.FRIEND) {
                    userRelationType = RelationManager.RelationType.FOLLOWER;
                }
                ToastUtils.show(AppContextHolder.getCurrentActivity(), "取消关注成功");
                relationLiveData.postValue(userRelationType);
                RelationManager.getInstance().refreshAll();
                EventReporter.report("profile_unfollow_success", getReportParams());
            }

            @Override
            public void onFailure(int code, String message) {
                Logger.error(TAG, "doUnFollow: response fail, code = " + code + ", error = " + message);
                // Failure shows a fixed message; the server message is only logged.
                ToastUtils.show(AppContextHolder.getCurrentActivity(), "取消关注失败, 请重试");
                Map params = getReportParams();
                params.put("error_code", "" + code);
                EventReporter.report("profile_unfollow_fail", params);
            }
        });
    }

    /**
     * open chat
     */
    private void openChat() {
        // The cached UserInfo is cast to Parcelable and passed to the chat route together with
        // fromType 4.
        UserInfo userInfo = UserInfoCache.getInstance().getUser(userId);
        DMRouter.getInstance().build("chat")
                .withObject("userInfo", (Parcelable) userInfo)
                .withValue("fromType", 4)
                .jump();
    }

    /**
     * show network error
     */
    private void showNetworkError() {
        ToastUtils.show(AppContextHolder.getCurrentActivity(), "哎呀，网络出了问题！");
    }

    /**
     * get follow report params
     *
     * @return follow report params
     */
    private Map getReportParams() {
        // is_followed is true when the target follows the viewer (FOLLOWER or FRIEND), and is sent
        // as the string "true" or "false".
        Map params = new HashMap();
        RelationManager.RelationType relationType = getUserRelation();
        if (relationType == RelationManager.RelationType.FOLLOWER
                || relationType == RelationManager.RelationType.FRIEND) {
            params.put("is_followed", "" + true);
        } else {
            params.put("is_followed", "" + false);
        }
        // A fresh map is built on every call, so callers can add keys such as error_code without
        // affecting later reports.
        params.put("target_id", userId + "");
        return params;
    }

    public void parseIntent(Intent intent) {
        // With a null intent every field keeps its default, so userId stays 0 and fetchPageInfo
        // stops at its parameter check.
        if (intent != null) {
            // Reads userId as a string extra first, and as a long extra defaulting to 0 only when
            // the string extra is absent.
            String userIdStr = intent.getStringExtra("userId");
            if (userIdStr != null) {
                userId = NumberUtils.toLong(userIdStr);
            } else {
                userId = intent.getLongExtra("userId", 0);
            }
            if (intent.getBooleanExtra("intent_need_fetch", false)) {
                // When intent_need_fetch is set, hands the current activity to TaskScheduler.
                TaskScheduler.schedule(AppContextHolder.getCurrentActivity(), 500L, 4);
            }
            isSayHello = intent.getBooleanExtra("intent_is_say_hello", false);
            isFromRoom = intent.getBooleanExtra("intent_from_room", false);
            isExpanded = intent.getBooleanExtra("intent_is_expanded", true);
            // True only when the "from" string extra equals "1".
            isFromShare = "1".equals(intent.getStringExtra("from"));
        }
    }

    /**
     * jump to live room
     */
    public void jumpToLiveRoom() {
        // Does nothing when opened from a room; otherwise liveRoomId stays 0 until fetchLiveStatus
        // finds the user live.
        if (!isFromRoom) {
            DMRouter.getInstance().build("room")
                    .withValue("roomId", liveRoomId)
                    .withValue("source", 3)
                    .jump();
        }
    }

    /**
     * is self
     *
     * @return is self
     */
    public boolean isSelf() {
        // Compares the target id with the signed-in user's id; showMoreMenu uses the result to
        // decide whether to set menu flags.
        return UserManager.getInstance().userInfo.userId == userId;
    }

    public MutableLiveData<FcgiUserprofile.FcgiQZGetUserHomePageRsp> getPageInfoLiveData() {
        return pageInfoLiveData;
    }

    public MutableLiveData<Boolean> getLiveStatusLiveData() {
        return liveStatusLiveData;
    }

    public MutableLiveData<List<UgcPostInfo>> getPostListLiveData() {
        return postListLiveData;
    }

    public MutableLiveData<Integer> getPostCountLiveData() {
        return postCountLiveData;
    }

    public MutableLiveData<RelationManager.RelationType> getRelationLiveData() {
        return relationLiveData;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isSayHello() {
        return isSayHello;
    }

    public void setSayHello(boolean sayHello) {
        isSayHello = sayHello;
    }

    public List<UgcPostInfo> getPostList() {
        return postList;
    }

    public RelationManager.RelationType getUserRelation() {
        // Falls back to NONE until a relation is posted, so a follow-button click before the page
        // loads leads to followUser.
        return relationLiveData.getValue() != null
                ? relationLiveData.getValue() : RelationManager.RelationType.NONE;
    }

    public boolean canLoadMore() {
        // Combines the same two checks fetchPostList makes before it sends a request.
        return hasMore && !isFetchingPost;
    }

    public boolean isFromRoom() {
        return isFromRoom;
    }

    public boolean isFromShare() {
        return isFromShare;
    }

    public boolean isExpanded() {
        return isExpanded;
    }
}
