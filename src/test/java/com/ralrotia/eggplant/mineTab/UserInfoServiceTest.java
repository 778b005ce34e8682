/*
 * Calls UserInfoService directly, with no UI, against the Backend. It covers nickname checks,
 * detail and condition saves read back through the home page, single and batch reads,
 * stale-session errors, the matchmaker flag, the verified person, and WeChat binding. Each test
 * gets a fresh signed-in account, and every callback result is caught in an AtomicReference and
 * awaited with waitFor. A callback that should not fire throws AssertionError, which surfaces
 * while the looper is pumped.
 */
package com.ralrotia.eggplant.mineTab;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrotia.eggplant.model.FriendConditionInfo;
import com.ralrotia.eggplant.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import bellenor.FcgiUserprofile;
import bellenor.QzUserComm;

// MINE-18 to MINE-22: the profile API against the backend stand-in.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserInfoServiceTest {
    private UserInfo me;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        // The nanoTime suffix makes clashes with other accounts' nicknames unlikely; for example,
        // a time ending in 48213 gives "茄子48213".
        me = newAccount("茄子" + System.nanoTime() % 100000, 0, "广东", "深圳");
        signIn(me);
    }

    /**
     * Fetches uid's home page as me. It returns null when onFailure delivers a message, which lets
     * callers assert that an unknown user fails.
     */
    private FcgiUserprofile.FcgiQZGetUserHomePageRsp homePage(long uid) {
        AtomicReference<Object> result = new AtomicReference<>();
        UserInfoService.fetchHomePage(me, uid, new UserInfoService.HomePageCallback() {
            @Override
            public void onFailure(String msg) {
                result.set(msg);
            }

            @Override
            public void onSuccess(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
                result.set(rsp);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get() instanceof FcgiUserprofile.FcgiQZGetUserHomePageRsp
                ? (FcgiUserprofile.FcgiQZGetUserHomePageRsp) result.get() : null;
    }

    // MINE-18
    @Test
    public void takenNicknameIsReportedOccupied() {
        AtomicReference<Boolean> occupied = new AtomicReference<>();
        // Me already holds this nickname, so the check must report it as taken.
        UserInfoService.checkNickName(me.nickName, new UserInfoService.NicknameCheckCallback() {
            @Override
            public void onResult(UserInfoService.CheckType type, boolean checkStatus, boolean taken) {
                assertEquals(UserInfoService.CheckType.NICKNAME_CHECK, type);
                occupied.set(taken);
            }

            @Override
            public void onError(UserInfoService.CheckType type, String s) {
                throw new AssertionError(s);
            }
        });
        waitFor(() -> occupied.get() != null);
        assertTrue(occupied.get());
    }

    // MINE-19
    @Test
    public void savedDetailAndConditionsComeBackWithTheHomePage() {
        // Both updates are sent without waiting for each other and are then awaited together.
        me.height = 172;
        me.income = "8000-10000";
        me.homeProvince = "湖南";
        me.homeCity = "长沙";
        AtomicReference<Long> detail = new AtomicReference<>();
        UserInfoService.updatePersonDetail(me, new UserInfoService.PersonDetailCallback() {
            @Override
            public void onFailure(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onRetCode(long retCode) {
                detail.set(retCode);
            }
        });
        FriendConditionInfo condition = new FriendConditionInfo();
        condition.ageMin = 22;
        condition.ageMax = 30;
        condition.workProvince = "广东";
        condition.workCity = "广州";
        condition.incomeExp = 6000;
        AtomicReference<Long> seek = new AtomicReference<>();
        UserInfoService.updateSeekConditions(me, condition, new UserInfoService.SeekConditionsCallback() {
            @Override
            public void onFailure(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onRetCode(long retCode) {
                seek.set(retCode);
            }
        });
        waitFor(() -> detail.get() != null && seek.get() != null);
        // The detail save reports return code 1 here.
        assertEquals(1L, (long) detail.get());

        FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp = homePage(me.userId);
        // The read-back is rebuilt from the home page's user and detail profiles, the same way the
        // app parses them.
        UserInfo read = UserInfo.fromProfiles(rsp.getUserInfo(), rsp.getDetailInfo());
        assertEquals(172, read.height);
        assertEquals("长沙", read.homeCity);
        assertEquals(me.nickName, read.nickName);
        FriendConditionInfo readCondition = FriendConditionInfo.fromSeekConditions(rsp.getConditions());
        assertEquals(22, readCondition.ageMin);
        assertEquals("广州", readCondition.workCity);
    }

    // MINE-19: another user's page, and the batch read; an unknown user fails
    @Test
    public void otherUsersAreReadSingleAndInBatch() throws Exception {
        UserInfo other = newAccount("other", 1, "北京", "北京");
        assertEquals("other", homePage(other.userId).getUserInfo().getNickName());
        // No account exists with uid 999,999,999, so the fetch fails and homePage returns null.
        assertNull(homePage(999_999_999L));

        AtomicReference<List<QzUserComm.QZUserInfo>> list = new AtomicReference<>();
        UserInfoService.getUserInfoList(me, Arrays.asList(other.userId, me.userId), new UserInfoService.UserInfoListCallback() {
            @Override
            public void onError(int errorNo, String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onSuccess(long retCode, List<QzUserComm.QZUserInfo> infos) {
                list.set(infos);
            }
        });
        waitFor(() -> list.get() != null);
        assertEquals(2, list.get().size());
        // The first entry matches the first uid requested.
        assertEquals(other.userId, list.get().get(0).getUID());
    }

    // MINE-19: a stale session key is a network-layer error with the server's code
    @Test
    public void updateWithAStaleSessionFails() {
        UserInfo stale = (UserInfo) me.clone();
        // The bad key goes on a clone, so me keeps its valid session.
        stale.userKey = "stale";
        AtomicReference<Integer> error = new AtomicReference<>();
        UserInfoService.updateUserInfo(stale, new UserInfoService.UserInfoUpdateCallback() {
            @Override
            public void onError(int errorNo, String msg) {
                error.set(errorNo);
            }

            @Override
            public void onRetCode(long retCode) {
                throw new AssertionError("saved with a stale session");
            }
        });
        waitFor(() -> error.get() != null);
        // The failure arrives through onError with code 100, not through onRetCode.
        assertEquals(100, (int) error.get());
    }

    // MINE-20
    @Test
    public void matchmakerFlagIsSetAndShowsOnTheCard() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // result::set serves as the callback, receiving a single boolean.
        UserInfoService.setMakeMatcher(me, true, result::set);
        waitFor(() -> result.get() != null);
        assertTrue(result.get());
        assertTrue(homePage(me.userId).getUserInfo().getMakeMatcher());
    }

    // MINE-21
    @Test
    public void verifiedPersonIsStoredAndReadBack() {
        AtomicReference<String> verified = new AtomicReference<>();
        UserInfoService.VerifiedPersonCallback callback = new UserInfoService.VerifiedPersonCallback() {
            @Override
            public void onVerified(String fullName, String identificationNum) {
                verified.set(fullName + "/" + identificationNum);
            }

            @Override
            public void onNotVerified() {
                verified.set("no");
            }
        };
        UserInfoService.getVerifiedPerson(me, callback);
        waitFor(() -> verified.get() != null);
        // A fresh account starts unverified.
        assertEquals("no", verified.get());

        me.fullName = "张三";
        me.identificationNum = "110101199001011234";
        // setVerifiedPerson takes no callback, so the test polls getVerifiedPerson until the saved
        // values come back or 20 s pass. Each round clears verified first, so waitFor waits for
        // that round's answer.
        UserInfoService.setVerifiedPerson(me);
        verified.set(null);
        long end = System.currentTimeMillis() + 20000;
        while (!"张三/110101199001011234".equals(verified.get()) && System.currentTimeMillis() < end) {
            verified.set(null);
            UserInfoService.getVerifiedPerson(me, callback);
            waitFor(() -> verified.get() != null);
        }
        assertEquals("张三/110101199001011234", verified.get());
    }

    // MINE-22
    @Test
    public void wechatOpenIdIsBoundAndBadParamsAreRefusedAtOnce() {
        AtomicReference<String> result = new AtomicReference<>();
        UserInfoService.WxOpenIdCallback callback = new UserInfoService.WxOpenIdCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onFailure(String msg) {
                result.set(msg);
            }
        };
        // Bad parameters are answered synchronously, before any looper pump: uid 0 and an empty
        // code both give "param error".
        UserInfoService.updateWxOpenId(0, "code", callback);
        assertEquals("param error", result.get());
        result.set(null);
        UserInfoService.updateWxOpenId(me.userId, "", callback);
        assertEquals("param error", result.get());

        result.set(null);
        // Valid parameters go to the Backend, so this answer needs the looper to be pumped.
        UserInfoService.updateWxOpenId(me.userId, "wx-code-1", callback);
        waitFor(() -> result.get() != null);
        assertEquals("ok", result.get());
    }
}
