/*
 * Tests LoginManager's QQ and WeChat flows through UserManager.initLoginManager, with the login
 * SDK reset before each test by LoginTestSupport. login passes a callback that stores a LoginInfo
 * on success or "code:msg" on failure in an AtomicReference the tests wait on. WeChat answers
 * arrive by building WXEntryActivity from an intent. listenForWxResults registers a receiver for
 * ACTION_WX_ONRESULT to check that such an answer is broadcast. One test reads LoginManager's
 * private wxLogin field by reflection.
 */
package com.ralrotia.login;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static com.ralrotia.eggplant.userRegister.LoginTestSupport.launchStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.LoginTestSupport;
import com.ralrotia.eggplant.wxapi.WXEntryActivity;
import com.ralrotia.login.weixin.WXEntryBaseActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginManagerTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives code that goes through AppContextHolder the application as its context.
        AppContextHolder.setAppContext(app);
        LoginTestSupport.resetLoginSdk();
    }

    private AtomicReference<Object> login(LoginManager.LoginType type) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Both outcomes go into one reference, so a single wait covers success and failure; the
        // stored type tells them apart.
        UserManager.getInstance().initLoginManager(type, new LoginCallback() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                result.set(loginInfo);
            }

            @Override
            public void onFailure(int code, String msg) {
                result.set(code + ":" + msg);
            }
        });
        return result;
    }

    // LOGIN-07: QQ authorization hands back the open id, token and the QQ profile.
    @Test
    public void qqAuthorizationGivesTokenAndProfile() throws Exception {
        AtomicReference<Object> result = login(LoginManager.LoginType.QQ_LOGIN);
        assertNotNull("QQLoginActivity is started", launchStarted());
        waitFor(() -> result.get() != null);
        LoginInfo info = (LoginInfo) result.get();
        assertFalse(info.openId.isEmpty());
        assertFalse(info.accessToken.isEmpty());
        assertTrue(info.expiresIn > 0);
        assertFalse(info.nickname.isEmpty());
        // QQ runs under the QQ app id (appKey), not the WeChat one.
        assertEquals(info.openId, Tencent.createInstance(LoginManager.getInstance().appKey, app).getOpenId());
        // The open id must also be kept in the "qq.login" preferences under
        // KEY_LAST_LOGIN_QQ_OPEN_ID.
        assertEquals(info.openId, app.getSharedPreferences("qq.login", Context.MODE_PRIVATE)
                .getString(com.ralrotia.login.QQ.QQLogin.KEY_LAST_LOGIN_QQ_OPEN_ID, null));
    }

    // LOGIN-06: WeChat answers through WXEntryActivity; the login gets its auth code.
    @Test
    public void weChatAnswerReachesLoginThroughEntryActivity() throws Exception {
        AtomicReference<Intent> broadcast = listenForWxResults();
        AtomicReference<Object> result = login(LoginManager.LoginType.WX_LOGIN);
        assertTrue(launchStarted() instanceof WXEntryActivity);
        waitFor(() -> result.get() != null);
        assertTrue(result.get() instanceof LoginInfo);
        assertFalse(((LoginInfo) result.get()).code.isEmpty());
        waitFor(() -> broadcast.get() != null);
        // The broadcast must carry COMMAND_SENDAUTH as its command type; 0 is the default if the
        // extra is missing.
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, broadcast.get().getIntExtra("_wxapi_command_type", 0));
    }

    // A share answer is broadcast to the app even when no WeChat login ran in this process.
    @Test
    public void shareResultIsBroadcastWithoutWeChatLogin() throws Exception {
        Field wxLogin = LoginManager.class.getDeclaredField("wxLogin");
        wxLogin.setAccessible(true);
        // wxLogin must still be null here, so no WeChat login is under way when the share answer
        // arrives.
        assertEquals(null, wxLogin.get(LoginManager.getInstance()));
        AtomicReference<Intent> broadcast = listenForWxResults();
        // Builds a reply as the WeChat app would send it for a share: command type
        // COMMAND_SENDMESSAGE_TO_WX with error code 0.
        Intent answer = new Intent(app, WXEntryActivity.class)
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX)
                .putExtra("_wxapi_baseresp_errcode", 0);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        waitFor(() -> broadcast.get() != null);
        // WXEntryActivity must finish after passing the answer on.
        assertTrue(activity.isFinishing());
    }

    // A cancelled WeChat authorization fails with the cancel code 2.
    @Test
    public void cancelledWeChatAuthorizationFailsWithCode2() throws Exception {
        AtomicReference<Object> result = login(LoginManager.LoginType.WX_LOGIN);
        // The intent the login started is reused with error code -2, and building WXEntryActivity
        // from it delivers a cancelled authorization reply.
        Intent sent = org.robolectric.Shadows.shadowOf((android.app.Application) app).getNextStartedActivity();
        sent.putExtra("_wxapi_baseresp_errcode", -2);
        Robolectric.buildActivity(WXEntryActivity.class, sent).setup();
        waitFor(() -> result.get() != null);
        // onFailure stores code + ":" + msg, so "2:null" means code 2 with a null message.
        assertEquals("2:null", result.get());
    }

    private AtomicReference<Intent> listenForWxResults() {
        AtomicReference<Intent> broadcast = new AtomicReference<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.set(intent);
            }
        }, new IntentFilter(WXEntryBaseActivity.ACTION_WX_ONRESULT), Context.RECEIVER_NOT_EXPORTED);
        return broadcast;
    }
}
