/*
 * Robolectric tests of the login paths: QQ Connect, the ticket-broadcast QQ screen, WtLogin quick
 * and auto login, the registered IFalcoLoginService, and WeChat with either its default or an
 * app-supplied code exchange. Each test starts a flow and then plays the device's part: it builds
 * the started activity from its captured intent, sends reply broadcasts and idles the main looper.
 * It then checks the listener's result and what is kept in the "falco.login" shared preferences.
 * setUp resets the static login config and the WeChat mode before each test, because individual
 * tests change them.
 */
package com.tencent.falco.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tencent.falco.base.IFalcoLoginService;
import com.tencent.falco.base.ITicketService;
import com.tencent.falco.base.config.LoginConfig;
import com.tencent.falco.base.login.ILoginService;
import com.tencent.falco.base.login.LoginInfo;
import com.tencent.falco.base.login.LoginType;
import com.tencent.falco.framework.Falco;
import com.tencent.falco.framework.FalcoBootTestAccess;
import com.tencent.falco.login.impl.wtlogin.OnPlatformLogin;
import com.tencent.falco.login.impl.wtlogin.TicketInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FalcoLoginTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LoginConfig config = new LoginConfig();
        config.qq_openSDK_AppID = "1101";
        config.wx_AppID = "wx-app";
        // loginConfig and usingCustomizedAuthLogin are static, and one test overwrites the QQ app
        // id with "1600", so both are set anew before every test.
        LoginServiceComponent.loginConfig = config;
        WxLogin.usingCustomizedAuthLogin = false;
    }

    /**
     * Keeps the last success or failure. code starts at Integer.MIN_VALUE so that "no failure yet"
     * is told apart from any real code, including 0.
     */
    static class Result implements LoginListener {
        LoginInfo info;
        int code = Integer.MIN_VALUE;

        @Override
        public void onSucceed(LoginInfo loginInfo) {
            info = loginInfo;
        }

        @Override
        public void onFail(int errorCode, String message) {
            code = errorCode;
        }
    }

    /**
     * Takes the app's next started intent, checks it names the expected screen, and builds that
     * activity through setup so its create-to-resume steps run the login work.
     */
    private void runStarted(Class<? extends Activity> expected) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(expected, started).setup();
    }

    /**
     * Polls at most 100 times, idling the main looper and then sleeping 20 ms each time, so it
     * waits about two seconds at most. On interrupt or timeout it returns quietly, leaving the
     * caller's assertion to report the failure.
     */
    private static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // FALCO-04: QQ Connect login, then auto-login from the saved token
    @Test
    public void qqLoginThenAutoLogin() {
        QQLogin qq = new QQLogin(app);
        Result first = new Result();
        qq.loginAuth(first);
        runStarted(QQLoginActivity.class);
        await(() -> first.info != null);
        assertEquals(LoginType.QQ, first.info.loginType);
        assertNotNull(first.info.accessToken);
        // Prefs are opened by the name "falco.login" in mode 0, private; the raw info and expiry
        // read below must match the LoginInfo the listener got.
        SharedPreferences prefs = app.getSharedPreferences("falco.login", 0);
        // raw info and expiry are kept under their own keys
        assertEquals(first.info.rawUserInfoObject, prefs.getString("KEY_RAW", null));
        assertEquals(first.info.expireIn, prefs.getInt("KEY_EXPIRE", -1));

        Result second = new Result();
        // Auto-login goes through the same screen again, and an equal openID shows the saved
        // session was reused.
        qq.loginAuto(second);
        runStarted(QQLoginActivity.class);
        await(() -> second.info != null);
        assertEquals(first.info.openID, second.info.openID);
    }

    /**
     * Registers a receiver for the "qq.auth.login" action on the app and returns the list it
     * fills, so a test can wait until the result broadcast is delivered while await idles the
     * looper.
     */
    private List<Intent> loginBroadcasts() {
        final List<Intent> got = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("qq.auth.login"));
        return got;
    }

    // FALCO-05: the ticket-broadcast QQ login answers with code 200 and the openid
    @Test
    public void ticketBroadcastLogin() {
        final List<Intent> got = loginBroadcasts();
        // This is the QQLoginActivity from the impl package, a different class from the one in
        // this package, started directly with app id "1101" in its intent.
        Intent intent = new Intent(app, com.tencent.falco.login.impl.QQLoginActivity.class);
        intent.putExtra("appid", "1101");
        Robolectric.buildActivity(com.tencent.falco.login.impl.QQLoginActivity.class, intent).setup();
        await(() -> !got.isEmpty());
        // The default of 0 makes a missing code fail the check against 200.
        assertEquals(200, got.get(0).getIntExtra("code", 0));
        assertNotNull(got.get(0).getStringExtra("openid"));
    }

    // FALCO-05: with the demo app id the assist tool's answer is the login broadcast, and the screen closes
    @Test
    public void assistToolAnswerEndsTheTicketLogin() {
        final List<Intent> got = loginBroadcasts();
        Intent intent = new Intent(app, com.tencent.falco.login.impl.QQLoginActivity.class);
        // With app id "0", the screen asks another activity for a result. The test fetches that
        // request and answers it with RESULT_OK and a data intent shaped like the login broadcast,
        // carrying code 200 and openid "42".
        intent.putExtra("appid", "0");
        Activity screen = Robolectric.buildActivity(com.tencent.falco.login.impl.QQLoginActivity.class, intent).setup().get();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
                new Intent("qq.auth.login").putExtra("code", 200).putExtra("openid", "42"));
        await(() -> !got.isEmpty());
        assertEquals("42", got.get(0).getStringExtra("openid"));
        assertTrue(screen.isFinishing());
    }

    // FALCO-06: WtLogin quick login through mobile QQ gives the tickets, then silent auto-login
    @Test
    public void wtLoginQuickThenAuto() {
        // A WtLogin client for app id "1600"; the callback keeps the tickets on success and the
        // first failure code otherwise.
        com.tencent.falco.login.impl.wtlogin.QQLogin login = new com.tencent.falco.login.impl.wtlogin.QQLogin(app, "1600");
        final TicketInfo[] ok = new TicketInfo[1];
        final int[] fail = {0};
        OnPlatformLogin callback = new OnPlatformLogin() {
            @Override
            public void onPlatformSucceed(TicketInfo ticketInfo) {
                ok[0] = ticketInfo;
            }

            @Override
            public void onPlatformFail(int code, int errorCode, String errMsg) {
                fail[0] = code;
            }
        };
        login.loginQuick(callback);
        runStarted(com.tencent.falco.login.impl.wtlogin.QQLoginActivity.class);
        await(() -> ok[0] != null);
        assertNotNull(ok[0].a2);
        assertTrue(ok[0].originalQQ > 0);
        long uin = ok[0].originalQQ;

        // ok is cleared so that await waits for a new answer. loginAuto with a null account starts
        // no screen and must answer with the uin of the quick login just made.
        ok[0] = null;
        login.loginAuto(null, callback);
        await(() -> ok[0] != null);
        assertEquals(uin, ok[0].originalQQ);
    }

    // an account without local tickets ends in a failure, not in silence
    @Test
    public void wtLoginAutoWithoutTicketFails() {
        com.tencent.falco.login.impl.wtlogin.QQLogin login = new com.tencent.falco.login.impl.wtlogin.QQLogin(app, "1600");
        final int[] fail = {0};
        // Account "123456" has no stored tickets, so the call must end in onPlatformFail with code
        // -2. await stops as soon as fail[0] becomes nonzero.
        login.loginAuto("123456", new OnPlatformLogin() {
            @Override
            public void onPlatformSucceed(TicketInfo ticketInfo) {
            }

            @Override
            public void onPlatformFail(int code, int errorCode, String errMsg) {
                fail[0] = code;
            }
        });
        await(() -> fail[0] != 0);
        assertEquals(-2, fail[0]);
    }

    /**
     * Keeps the IFalcoLoginService result; code stays 0 until onFail is called.
     */
    static class Outcome implements IFalcoLoginService.OnResult {
        IFalcoLoginService.LoginInfo info;
        int code;

        @Override
        public void onSucceed(IFalcoLoginService.LoginInfo loginInfo) {
            info = loginInfo;
        }

        @Override
        public void onFail(int errorCode, String errMsg) {
            code = errorCode;
        }
    }

    // FALCO-40: the registered login service logs in quickly with QQ, hands on the tickets,
    // resumes that login, and forgets it on logout
    @Test
    public void falcoLoginServiceQuickQQThenLogout() {
        FalcoBootTestAccess.boot();
        LoginServiceComponent.loginConfig.qq_openSDK_AppID = "1600"; // WtLogin takes a numeric app id
        IFalcoLoginService login = Falco.getService(IFalcoLoginService.class);
        // Both interfaces must resolve to the same registered object.
        assertSame(Falco.getService(ILoginService.class), login);
        final Outcome heard = new Outcome();
        login.addLoginListener(heard);
        // The callback is null; the result reaches only the listener added just before.
        login.loginQuick(IFalcoLoginService.LoginType.QQ, null);
        runStarted(com.tencent.falco.login.impl.wtlogin.QQLoginActivity.class);
        await(() -> heard.info != null);
        ITicketService tickets = heard.info.ticketService;
        assertEquals(ITicketService.TICKET_QQ, tickets.getTicketType());
        assertTrue(tickets.getOriginalQQ() > 0);
        assertTrue(tickets.hasTicket());
        final ITicketService[] queried = new ITicketService[1];
        // The assertion follows at once, so queryTickets must answer before it returns, with the
        // very ticket service the listener received.
        login.queryTickets(t -> queried[0] = t);
        assertSame(tickets, queried[0]);
        assertEquals(IFalcoLoginService.LoginType.QQ, login.getLoginType());

        Outcome resumed = new Outcome();
        // loginAuto is also expected to answer before returning, resuming the same QQ account.
        login.loginAuto(resumed);
        assertEquals(tickets.getOriginalQQ(), resumed.info.ticketService.getOriginalQQ());

        // After logout, the tickets query gives null and auto-login fails with
        // ERROR_LOCAL_TICKET_INVALID.
        login.logout(null);
        login.queryTickets(t -> queried[0] = t);
        assertNull(queried[0]);
        Outcome none = new Outcome();
        login.loginAuto(none);
        assertEquals(IFalcoLoginService.LoginCode.ERROR_LOCAL_TICKET_INVALID, none.code);
    }

    /**
     * Sends the broadcast WxLogin listens for, with errCode 0 and the raw JSON answer, then idles
     * the looper so the receiver has run before the caller asserts.
     */
    private void sendWxCode(String raw) {
        Intent reply = new Intent("falco.login.wx.code");
        reply.putExtra("errCode", 0);
        reply.putExtra("raw", raw);
        app.sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // FALCO-07: WeChat login sends the auth request and reads the reply broadcast; auto-login
    // reuses the saved tickets
    @Test
    public void wxLoginThenAutoLogin() {
        WxLogin wx = new WxLogin(app);
        Result result = new Result();
        wx.loginAuth(result);
        // WeChat's own screen is only captured, not run; sendWxCode stands in for its reply.
        Intent wechat = shadowOf(app).getNextStartedActivity();
        assertNotNull(wechat);
        // The JSON fields fill openID, accessToken, refreshToken and an expiry of 7200 seconds,
        // and the same tickets are then saved for auto-login.
        sendWxCode("{\"openid\":\"o1\",\"access_token\":\"t1\",\"refresh_token\":\"r1\",\"expires_in\":7200}");
        assertEquals("o1", result.info.openID);
        assertEquals("r1", result.info.refreshToken);

        Result auto = new Result();
        // Auto-login answers right away from the tickets just saved, with no new request.
        wx.loginAuto(auto);
        assertEquals("t1", auto.info.accessToken);
    }

    // FALCO-07: WeChat's answer reaches WxLogin through the app's one WeChat entry screen; the
    // app's server trades the code
    @Test
    public void wxAnswerThroughEntryScreen() {
        WxLogin wx = new WxLogin(app);
        // The app's callback trades the code by returning openid "o4", the code itself as the
        // access token, "r4" as the refresh token, and 7200 seconds.
        wx.setCustomizedLoginCallback(new com.tencent.falco.base.login.WxCustomizedLoginCallback() {
            @Override
            public void onGetCode(String code, com.tencent.falco.base.login.LoginInfoCallback callback) {
                callback.onGetLoginInfo("o4", code, "r4", 7200);
            }

            @Override
            public void onRefresh(String appId, String refreshToken, com.tencent.falco.base.login.LoginInfoCallback callback) {
            }

            @Override
            public void onSucceed(LoginInfo loginInfo) {
            }

            @Override
            public void onFail(int errorCode, String message) {
            }
        });
        Result result = new Result();
        wx.loginAuth(result);
        // loginAuth opens the app's WXEntryActivity, and building it delivers WeChat's code.
        // Because the callback passes the code through as the access token, the check on length 32
        // checks the code.
        runStarted(com.ralrotia.eggplant.wxapi.WXEntryActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("o4", result.info.openID);
        assertEquals(32, result.info.accessToken.length());
    }

    // a session of the app's own WeChat login is restored as such after a restart
    @Test
    public void wxCustomizedSessionSurvivesRestart() {
        // Writes a session as an earlier run would leave it: a fresh timestamp, a 7200-second
        // expiry and WX_CUSTOMIZED_LOGIN set to true.
        app.getSharedPreferences("falco.login", 0).edit()
                .putString(WxLogin.WX_OPEN_ID, "o2").putString(WxLogin.WX_ACCESS_TOKEN, "t2")
                .putString(WxLogin.WX_REFRESH_TOKEN, "r2").putLong(WxLogin.WX_ACCESS_TOKEN_LAST_UPDATE, System.currentTimeMillis())
                .putInt(WxLogin.WX_ACCESS_TOKEN_EXPIRE, 7200).putBoolean(WxLogin.WX_CUSTOMIZED_LOGIN, true).commit();
        // Resetting the static flag mimics a restart, so only the stored flag can mark the session
        // as the app's own. The fresh token is then returned as saved.
        WxLogin.usingCustomizedAuthLogin = false;
        Result auto = new Result();
        new WxLogin(app).loginAuto(auto);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t2", auto.info.accessToken);
    }

    // an expired session of the app's own WeChat login, with nobody to renew it, fails
    @Test
    public void wxCustomizedSessionWithoutRenewerFails() {
        // Last update was 3 * 3600 * 1000 = 10,800,000 ms ago, three hours, which is past the
        // 7200-second, two-hour expiry. No renewal callback is set, so loginAuto must fail with
        // code 4.
        app.getSharedPreferences("falco.login", 0).edit()
                .putString(WxLogin.WX_OPEN_ID, "o5").putString(WxLogin.WX_ACCESS_TOKEN, "t5")
                .putString(WxLogin.WX_REFRESH_TOKEN, "r5").putLong(WxLogin.WX_ACCESS_TOKEN_LAST_UPDATE, System.currentTimeMillis() - 3 * 3600 * 1000L)
                .putInt(WxLogin.WX_ACCESS_TOKEN_EXPIRE, 7200).putBoolean(WxLogin.WX_CUSTOMIZED_LOGIN, true).commit();
        Result auto = new Result();
        new WxLogin(app).loginAuto(auto);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, auto.code);
    }

    @Test
    public void wxLoginErrors() {
        WxLogin wx = new WxLogin(app);
        Result none = new Result();
        // Clearing the prefs leaves no saved session, which gives failure code 3.
        app.getSharedPreferences("falco.login", 0).edit().clear().commit();
        wx.loginAuto(none);
        assertEquals(3, none.code);

        // A last-update time of 1 ms after the epoch makes the saved token stale, so auto-login
        // fails with code 4 even without the customized flag.
        app.getSharedPreferences("falco.login", 0).edit()
                .putString(WxLogin.WX_OPEN_ID, "o3").putString(WxLogin.WX_ACCESS_TOKEN, "t3")
                .putString(WxLogin.WX_REFRESH_TOKEN, "r3").putLong(WxLogin.WX_ACCESS_TOKEN_LAST_UPDATE, 1L).commit();
        Result stale = new Result();
        wx.loginAuto(stale);
        assertEquals(4, stale.code);

        Result cancelled = new Result();
        wx.loginAuth(cancelled);
        Intent reply = new Intent("falco.login.wx.code");
        // errCode -2 in the reply broadcast ends the auth login with failure code 1 and no
        // LoginInfo.
        reply.putExtra("errCode", -2);
        app.sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.code);
        assertFalse(cancelled.info != null);
    }
}
