/*
 * Drives the session-level services against the backend that pointAtBackend selects. It covers
 * saving profile parts through LoginChecker, questionnaire queries and answers through
 * InvestigationApi, room feeds and statistics through RoomFeedsLoader, and bulk user loading
 * through UserInfoCache. Each test signs in a freshly created account in setUp, then starts an
 * asynchronous call whose callback stores its result in an AtomicReference. It then blocks with
 * waitFor until that reference is filled before asserting on it.
 */
package com.ralrotia.eggplant.session;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.openRoom;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.RoomStats;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.rpc.RpcError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import bellenor.FcgiInvestigation;
import bellenor.FcgiUserprofile;

// Profile saving, questionnaires, room feeds and the user cache against the backend stand-in.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionDataTest {
    private UserInfo me;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        // The nanoTime suffix varies the nickname, so repeated runs against the same backend are
        // unlikely to reuse one name.
        me = newAccount("会话" + System.nanoTime() % 100000, 0, "广东", "深圳");
        signIn(me);
    }

    /**
     * Turns LoginChecker.checkStates into a blocking call. The result is the string "complete" on
     * success or the boxed Integer error type on failure, and waitFor returns once either callback
     * has stored it.
     */
    private Object checkStates(UserInfo user, boolean base, boolean detail) {
        AtomicReference<Object> result = new AtomicReference<>();
        new LoginChecker().checkStates(user, base, detail, new LoginChecker.StateCallback() {
            @Override
            public void onComplete() {
                result.set("complete");
            }

            @Override
            public void onFailure(int errorType) {
                result.set(errorType);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    // LOGIN-19
    @Test
    public void editedProfileIsSaved() {
        // Edits a clone so that me keeps the old city and height; the read-back below uses me, so
        // the new values can only come from the server.
        UserInfo edited = (UserInfo) me.clone();
        edited.city = "广州";
        edited.height = 175;
        assertEquals("complete", checkStates(edited, true, true));
        AtomicReference<FcgiUserprofile.FcgiQZGetUserHomePageRsp> page = new AtomicReference<>();
        UserInfoService.fetchHomePage(me, me.userId, new UserInfoService.HomePageCallback() {
            @Override
            public void onSuccess(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
                page.set(rsp);
            }

            @Override
            public void onFailure(String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> page.get() != null);
        // The saved city comes back in the home page's user info and the height in its detail
        // info, matching the two parts checkStates was asked to save.
        assertEquals("广州", page.get().getUserInfo().getCity());
        assertEquals(175, page.get().getDetailInfo().getHeight());
    }

    // A failed save reports which part failed instead of leaving the caller waiting.
    @Test
    public void failedSaveReportsWhichPartFailed() {
        UserInfo stale = (UserInfo) me.clone();
        // With this userKey every save fails, and the error type tells the parts apart: 1 when
        // only the base part was sent, 2 for only the detail part and 3 when both were.
        stale.userKey = "expired";
        assertEquals(1, checkStates(stale, true, false));
        assertEquals(2, checkStates(stale, false, true));
        assertEquals(3, checkStates(stale, true, true));
        AtomicReference<Object> result = new AtomicReference<>();
        new LoginChecker().updateProfile(stale, new LoginChecker.StateCallback() {
            @Override
            public void onComplete() {
                result.set("complete");
            }

            @Override
            public void onFailure(int errorType) {
                result.set(errorType);
            }
        });
        waitFor(() -> result.get() != null);
        // updateProfile is only required to report some failure; its error type is not pinned
        // down.
        assertFalse("complete".equals(result.get()));
    }

    // LOGIN-20
    @Test
    public void questionnaireIsFetchedAndAnswered() {
        AtomicReference<List<FcgiInvestigation.InvestigationInfo>> questions = new AtomicReference<>();
        // Two questionnaire types are requested in one call, and one entry is expected back for
        // each.
        InvestigationApi.queryQuestionList(Arrays.asList(FcgiInvestigation.EnumInvType.MALEQUESTION,
                FcgiInvestigation.EnumInvType.FAMLEQUESTION), (rtCode, list) -> questions.set(list));
        waitFor(() -> questions.get() != null);
        assertEquals(2, questions.get().size());

        AtomicReference<Integer> known = new AtomicReference<>();
        // Both answers are sent before waiting, and each result has its own reference, so the
        // order in which they complete does not matter.
        InvestigationApi.submitAnswers(me.userId, 1, 2, 2, Collections.singletonList(FcgiInvestigation.AnswerInfo
                .newBuilder().setInvInfoId(questions.get().get(0).getID()).setAnswerDetail("A").build()), known::set);
        AtomicReference<Integer> unknown = new AtomicReference<>();
        InvestigationApi.submitAnswers(me.userId, 1, 2, 2, Collections.singletonList(FcgiInvestigation.AnswerInfo
                .newBuilder().setInvInfoId("no-such-question").build()), unknown::set);
        waitFor(() -> known.get() != null && unknown.get() != null);
        // An answer to a question id taken from the fetched list is accepted with code 0, while an
        // id the server never issued gets a non-zero code.
        assertEquals(0, (int) known.get());
        assertTrue(unknown.get() != 0);
    }

    // LOGIN-21: an open room is listed with its host, whose picture is the cover.
    @Test
    public void openRoomIsListedWithHostCover() {
        // The host's picture is saved to the profile before the room is opened; only the arrival
        // of the callback is awaited, not its return code.
        me.iconUrl = "http://cdn.example/host.jpg";
        AtomicReference<Long> saved = new AtomicReference<>();
        UserInfoService.updateUserInfo(me, new UserInfoService.UserInfoUpdateCallback() {
            @Override
            public void onRetCode(long retCode) {
                saved.set(retCode);
            }

            @Override
            public void onError(int errorNo, String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> saved.get() != null);
        long roomId = openRoom(me);
        AtomicReference<List<RoomItem>> rooms = new AtomicReference<>();
        RoomFeedsLoader.loadRecommendFeeds(new RoomFeedsLoader.ListCallback<RoomItem>() {
            @Override
            public void onSuccess(List<RoomItem> data) {
                rooms.set(data);
            }

            @Override
            public void onError(RpcError e) {
                throw new AssertionError(e.toString());
            }
        });
        waitFor(() -> rooms.get() != null);
        RoomItem room = null;
        // Keeps the last item whose roomId matches; room stays null when the new room is missing
        // from the feed, which the assertNotNull below reports.
        for (RoomItem item : rooms.get()) {
            room = item.roomId == roomId ? item : room;
        }
        assertNotNull(room);
        assertEquals(me.userId, room.ownerInfo.userId);
        // The listed room carries the host's picture in its groupId field and has type 0.
        assertEquals("http://cdn.example/host.jpg", room.groupId);
        assertEquals(0, room.type);
    }

    // LOGIN-22
    @Test
    public void roomStatisticsAreLoaded() {
        long roomId = openRoom(me);
        AtomicReference<RoomStats> stats = new AtomicReference<>();
        RoomFeedsLoader.loadRoomStatistic(roomId, new RoomFeedsLoader.SingleCallback<RoomStats>() {
            @Override
            public void onSuccess(RoomStats data) {
                stats.set(data);
            }

            @Override
            public void onError(RpcError e) {
                throw new AssertionError(e.toString());
            }
        });
        waitFor(() -> stats.get() != null);
        // A newly opened room has a count of 0 and a positive start time.
        assertEquals(0, stats.get().count);
        assertTrue(stats.get().startTime > 0);
    }

    // LOGIN-23: misses are fetched, then served from the cache in request order.
    @Test
    public void usersAreLoadedThenCached() throws Exception {
        UserInfo other = newAccount("缓存" + System.nanoTime() % 100000, 1, "北京", "北京");
        // The session is set to me again after the second account was created, so the load runs as
        // me.
        signIn(me);
        // other comes first in the request, and the loaded list is expected in the same order:
        // index 0 is other, index 1 is me.
        List<Long> ids = Arrays.asList(other.userId, me.userId);
        AtomicReference<List<UserInfo>> loaded = new AtomicReference<>();
        UserInfoCache.getInstance().loadUsers(ids, new UserInfoCache.UserInfoCallback() {
            @Override
            public void onUsersLoaded(List<UserInfo> users) {
                loaded.set(users);
            }

            @Override
            public void onLoadError(int errorCode, String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        });
        waitFor(() -> loaded.get() != null);
        assertEquals(other.nickName, loaded.get().get(0).nickName);
        assertEquals(me.userId, loaded.get().get(1).userId);
        // After the load, getUser answers for other without a callback, which shows the fetched
        // user was kept in the cache.
        assertEquals(other.nickName, UserInfoCache.getInstance().getUser(other.userId).nickName);
    }
}
