/*
 * Drives UserRegistActivity under Robolectric and checks that each login path, whether phone and
 * SMS code, QQ or WeChat, finishes the page, starts UserInfoEditActivity and fills the UserManager
 * session. setUp clears the session singleton and registers the two Tencent package names with the
 * shadow package manager. open() builds a fresh page, consent() taps the privacy dialog's confirm
 * button, and nextPage() waits for the page to finish before reading the intent it started.
 * QueryDialog.mDialog is static and outlives each page, so tests read it and clear it directly.
 */
package com.ralrotia.eggplant.userRegister;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.enterPhoneAndCode;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.settle;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.UserPreferences;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.uibase.QueryDialog;
import com.ralrotia.eggplant.wxapi.WXEntryActivity;
import com.ralrotia.login.QQ.QQLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The login entry page with its phone, QQ and WeChat logins, against the backend stand-in and the
// SDK stand-ins.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserRegistActivityTest {

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        LoginTestSupport.resetLoginSdk();
        // Resetting the singleton's userInfo and userId to 0 means that the later checks (userId >
        // 0, userId != 0) can only pass through this test's own login.
        UserManager.getInstance().userInfo = new UserInfo();
        UserManager.getInstance().userId = 0;
        // Installs a PackageInfo for each of the two package names, so that the shadow package
        // manager reports both apps as present on the device.
        for (String app : new String[]{"com.tencent.mobileqq", "com.tencent.mm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    private UserRegistActivity open() {
        // setup() takes the page through create, start and resume, so the first-start privacy
        // dialog is already built when this returns.
        UserRegistActivity activity = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        // Replaces whatever page an earlier open() left as AppContext's current activity, which
        // matters when a test opens the page twice.
        AppContext.setCurrentActivity(activity);
        return activity;
    }

    private static void consent() {
        // Reads the static dialog, so it throws on a null mDialog; call it only after open() has
        // shown the dialog.
        QueryDialog.mDialog.findViewById(R.id.query_dialog_confirm).performClick();
        settle();
    }

    /** The activity the login page went on to, once the login is done. */
    private static Intent nextPage(Activity page) {
        // Polls until the page starts finishing, which marks a completed login, and only then pops
        // the next started intent; getNextStartedActivity removes the intent from the shadow's
        // queue, so a second call would return the one after it.
        waitFor(() -> page.isFinishing());
        return shadowOf(page).getNextStartedActivity();
    }

    // LOGIN-01: nothing logs in before the privacy dialog is accepted; the choice is kept.
    @Test
    public void loginWaitsForPrivacyConsent() throws Exception {
        UserRegistActivity page = open();
        assertTrue(QueryDialog.mDialog.isShowing());
        page.findViewById(R.id.qqLogin).performClick();
        // launchStarted() returning null shows that the QQ click did nothing while the dialog was
        // still open.
        assertNull("no QQ login before consent", LoginTestSupport.launchStarted());
        consent();
        // The default of true makes a missing key fail, so consent() must have written false under
        // SHOW_DIALOG_PROXY.
        assertFalse(UserPreferences.getInstance().getUserPreferences()
                .getBoolean(UserRegistActivity.SHOW_DIALOG_PROXY, true));
        // Clearing the static lets the second open() set mDialog only if it shows the dialog
        // again.
        QueryDialog.mDialog = null;
        open();
        assertNull("accepted once, not asked again", QueryDialog.mDialog);
    }

    // LOGIN-02
    @Test
    public void phoneNumberAndSmsCodeLogIn() {
        UserRegistActivity page = open();
        consent();
        // Keeps the number that the helper typed, so that the session checks below can compare
        // against it.
        String phone = enterPhoneAndCode(page, "137");

        Intent next = nextPage(page);
        assertEquals(UserInfoEditActivity.class.getName(), next.getComponent().getClassName());
        UserManager session = UserManager.getInstance();
        assertTrue(session.userId > 0);
        assertEquals(phone, session.userInfo.phoneNumber);
        // The tests expect loginType 0 for the phone path, 1 for QQ and 2 for WeChat.
        assertEquals(0, session.userInfo.loginType);
        assertEquals(phone, session.getLastLoginTel());
    }

    // LOGIN-03: the one-tap panel is offered on a first start when the experiment allows it; this
    // device has no carrier network, so the phone panel stays.
    @Test
    public void oneTapFallsBackToPhonePanel() {
        // Writes the remote_config switch and a JSON entry under the experiment key with
        // one_click_login set to "1"; RegisterSession is reset afterwards, so isVerifyEnabled
        // reflects these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("remote_config", 0).edit()
                .putString("switch", "true").putString("132299", "{\"one_click_login\":\"1\"}").commit();
        com.ralrotia.eggplant.userRegister.register.RegisterSession.getInstance().reset();
        // Clearing the user preferences also drops the stored consent flag, so this open counts as
        // a first start.
        UserPreferences.getInstance().getUserPreferences().edit().clear().commit();
        assertTrue(com.ralrotia.eggplant.userRegister.register.RegisterSession.getInstance().isVerifyEnabled());
        UserRegistActivity page = open();
        settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.user_register_input_tel_panel).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.user_register_quick_login_panel).getVisibility());
        // Resets the shared RegisterSession again, so that the experiment state is not carried
        // into other tests.
        com.ralrotia.eggplant.userRegister.register.RegisterSession.getInstance().reset();
    }

    // LOGIN-04: QQ logs in with its open id; logging in again finds the same account.
    @Test
    public void qqLogsInAsTheSameAccountEachTime() throws Exception {
        long first = loginWith(R.id.qqLogin, QQLoginActivity.class);
        assertEquals(1, UserManager.getInstance().userInfo.loginType);
        assertFalse(UserManager.getInstance().userInfo.openId.isEmpty());
        // Logs out between the two logins, so the second call performs a full new QQ login rather
        // than reusing the session.
        UserManager.getInstance().logout(UserManager.LogoutReason.logout);
        assertEquals(first, loginWith(R.id.qqLogin, QQLoginActivity.class));
    }

    // LOGIN-05
    @Test
    public void weChatLogsIn() throws Exception {
        long uid = loginWith(R.id.wechatLogin, WXEntryActivity.class);
        assertTrue(uid > 0);
        assertEquals(2, UserManager.getInstance().userInfo.loginType);
        assertTrue(UserManager.getInstance().userInfo.openId.startsWith("wx-"));
    }

    /**
     * Runs one third-party login and returns the resulting userId; it fails if the button does not
     * launch the expected SDK page or the flow does not end on UserInfoEditActivity.
     */
    private long loginWith(int button, Class<? extends Activity> sdkPage) throws Exception {
        UserRegistActivity page = open();
        // Taps consent only when the dialog is showing: after an earlier acceptance the dialog is
        // not shown again, and mDialog may still hold a dismissed dialog.
        if (QueryDialog.mDialog != null && QueryDialog.mDialog.isShowing()) {
            consent();
        }
        page.findViewById(button).performClick();
        Activity sdk = LoginTestSupport.launchStarted();
        assertNotNull(sdk);
        // Compares the exact class, so a subclass or a different SDK page fails.
        assertEquals(sdkPage, sdk.getClass());
        Intent next = nextPage(page);
        assertEquals(UserInfoEditActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(0, UserManager.getInstance().userId);
        return UserManager.getInstance().userId;
    }
}
