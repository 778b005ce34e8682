/*
 * Checks that an account signed in through OAuth type 1 must bind a phone number before going
 * live, and that binding clears that need. setUp logs in with a fresh open id against the local
 * backend and stores the session. The test starts PhoneBindGuard from a room activity, fills in
 * the bind page the guard launches and waits for the guard's callback.
 */
package com.ralrotia.eggplant.userRegister;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.enterPhoneAndCode;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.LoginApi;
import com.ralrotia.eggplant.session.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneBindTest {

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        UserManager.getInstance().userInfo = new UserInfo();
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The nanoTime suffix gives each run a new account, which therefore has no phone number
        // yet.
        LoginApi.loginWithOAuth(1, "", "BIND" + System.nanoTime(), "TOKEN", new LoginApi.LoginCallback() {
            @Override
            public void onSuccess(boolean firstLogin, long uid, String sKey, String imSig, long expireTime,
                                  String oauthOpenId, String oauthName, String oauthIcon) {
                // Stores the session with login type 1, so the guard treats the account as an
                // OAuth one.
                UserManager.getInstance().saveLoginData(firstLogin, "", uid, sKey, imSig, expireTime, 1, "OPEN");
                done.set(true);
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        // Blocks until the login callback has stored the session.
        waitFor(() -> done.get() != null);
    }

    // LOGIN-14: a QQ account binds a phone number before going live, and is not asked again.
    @Test
    public void qqAccountBindsPhoneOnce() {
        assertTrue(PhoneBindGuard.needsPhoneBind());
        Activity room = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Integer> result = new AtomicReference<>();
        // The guard launches the bind page from the room activity; the test builds that page from
        // the started intent.
        PhoneBindGuard.create(room).setCallback(result::set).start();
        Intent toBind = shadowOf(room).getNextStartedActivity();
        UserPhoneBindActivity bind = Robolectric.buildActivity(UserPhoneBindActivity.class, toBind).setup().get();

        enterPhoneAndCode(bind, "135");

        waitFor(() -> result.get() != null);
        // The guard reports 0 after a successful bind, the bind page closes, and the guard no
        // longer asks for a bind.
        assertEquals(0, (int) result.get());
        assertTrue(bind.isFinishing());
        assertFalse(PhoneBindGuard.needsPhoneBind());
    }
}
