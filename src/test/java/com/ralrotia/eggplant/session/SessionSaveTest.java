package com.ralrotia.eggplant.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// How a login becomes the saved session (LOGIN-02 to LOGIN-05 end here).
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionSaveTest {

    @Test
    public void loginIsSavedAndRemembered() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        UserManager session = UserManager.getInstance();
        session.userInfo = new UserInfo();
        assertTrue(session.isFirstStart());

        session.saveLoginData(true, "13800000001", 501, "skey", "sig", 0, 0, null);
        session.userInfo.nickName = "茄子";
        session.saveUserInfo();
        assertFalse(session.isLoggedOut());
        assertFalse(session.isFirstStart());
        assertEquals("13800000001", session.getLastLoginTel());

        // The same account again keeps its profile; a QQ login keeps the last phone number.
        session.saveLoginData(false, "", 501, "skey2", "sig2", 0, 1, "QQOPEN");
        assertEquals("茄子", session.userInfo.nickName);
        assertEquals(1, session.userInfo.loginType);
        assertEquals("QQOPEN", session.userInfo.openId);
        assertEquals("13800000001", session.getLastLoginTel());

        // Another account starts from a blank profile, and the session is restored on start.
        session.saveLoginData(true, "13800000002", 502, "k", "s", 0, 0, null);
        assertEquals("", session.userInfo.nickName);
        session.userInfo = new UserInfo();
        session.login();
        assertEquals(502, session.userId);
        assertEquals("k", session.userInfo.userKey);
    }
}
