/*
 * Runs LoginApi's server calls against the in-process Backend. Each asynchronous callback writes
 * into an AtomicReference, and the test blocks in waitFor until a value arrives. sendCode requests
 * a code and reads it back from the backend's user store, so the login tests can use a real code.
 * capture turns a login result into either an array of the success fields or the error text.
 * Together they cover SMS login twice, refusals, QQ binding a phone, a one-tap token refusal,
 * sign-out, and logout repeated.
 */
package com.ralrotia.eggplant.session;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotia.eggplant.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

// The server calls of login, phone binding, sign-out and logout, against the backend stand-in.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginApiTest {

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
    }

    static String newPhone() {
        // The bound of 100000000 gives 0 to 99999999, padded to eight digits, so every number has
        // 11 digits. A repeated number would reach an existing account and make firstLogin false.
        return "138" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** Sends an SMS code to phone and returns it as the backend saw it. */
    static String sendCode(String phone) {
        // Holds "sent" or "error:" plus the text, so the wait ends on either answer and the assert
        // shows the error.
        AtomicReference<String> sent = new AtomicReference<>();
        LoginApi.sendVcode(phone, new LoginApi.VcodeCallback() {
            @Override
            public void onSent() {
                sent.set("sent");
            }

            @Override
            public void onError(String error) {
                sent.set("error:" + error);
            }
        });
        waitFor(() -> sent.get() != null);
        assertEquals("sent", sent.get());
        // The backend keeps codes under the country code 86, a dash and the number.
        return Backend.get().users.lastCode("86-" + phone);
    }

    /** Result of a LoginApi.LoginCallback: {uid, sKey, oauthOpenId} or the error text. */
    static LoginApi.LoginCallback capture(AtomicReference<Object> result) {
        // Index 3 holds the firstLogin flag, which the SMS test reads.
        return new LoginApi.LoginCallback() {
            @Override
            public void onSuccess(boolean firstLogin, long uid, String sKey, String imSig, long expireTime,
                                  String oauthOpenId, String oauthName, String oauthIcon) {
                result.set(new Object[]{uid, sKey, oauthOpenId, firstLogin});
            }

            @Override
            public void onError(String error) {
                // String.valueOf turns a null error into the text "null", so the reference is
                // still set and the wait can end.
                result.set(String.valueOf(error));
            }
        };
    }

    @Test
    public void smsCodeLogsInOnceAndAgainAsTheSameAccount() {
        String phone = newPhone();
        AtomicReference<Object> first = new AtomicReference<>();
        LoginApi.loginWithVcode(phone, sendCode(phone), capture(first));
        waitFor(() -> first.get() != null);
        Object[] login = (Object[]) first.get();
        assertTrue((long) login[0] > 0);
        assertFalse(((String) login[1]).isEmpty());
        // A first login on a fresh number reports firstLogin true.
        assertTrue((boolean) login[3]);

        AtomicReference<Object> again = new AtomicReference<>();
        // A second login needs a new code; it must give back the same uid as the first.
        LoginApi.loginWithVcode(phone, sendCode(phone), capture(again));
        waitFor(() -> again.get() != null);
        assertEquals(login[0], ((Object[]) again.get())[0]);
    }

    @Test
    public void badNumberAndWrongCodeAreRefused() {
        AtomicReference<String> sent = new AtomicReference<>();
        LoginApi.sendVcode("12345", new LoginApi.VcodeCallback() {
            @Override
            public void onSent() {
                sent.set("sent");
            }

            @Override
            public void onError(String error) {
                sent.set(error);
            }
        });
        waitFor(() -> sent.get() != null);
        // Any answer other than "sent" or an empty error passes, so the test does not depend on
        // the exact error text.
        assertFalse(sent.get().equals("sent") || sent.get().isEmpty());

        String phone = newPhone();
        String code = sendCode(phone);
        AtomicReference<Object> result = new AtomicReference<>();
        // Chooses a code that can never match the real one, even when the real code is 000000.
        LoginApi.loginWithVcode(phone, code.equals("000000") ? "111111" : "000000", capture(result));
        waitFor(() -> result.get() != null);
        // A String result means onError was called rather than onSuccess.
        assertTrue(result.get() instanceof String);
    }

    // LOGIN-14 rests on this: a QQ account binds a phone number and stays the same account.
    @Test
    public void qqAccountBindsPhoneThroughUnionLogin() {
        AtomicReference<Object> qq = new AtomicReference<>();
        // The nanoTime in the open id makes each run create a fresh QQ account.
        LoginApi.loginWithOAuth(1, "", "OPENID" + System.nanoTime(), "TOKEN", capture(qq));
        waitFor(() -> qq.get() != null);
        Object[] account = (Object[]) qq.get();

        String phone = newPhone();
        AtomicReference<Object> bound = new AtomicReference<>();
        // The uid and sKey from the QQ login are passed with the phone and a real code, and the
        // bound result must keep the same uid.
        LoginApi.loginWithUnion(phone, 1, (long) account[0], (String) account[1], sendCode(phone), capture(bound));
        waitFor(() -> bound.get() != null);
        assertEquals(account[0], ((Object[]) bound.get())[0]);
    }

    // LOGIN-03 falls back to the phone panel on this refusal.
    @Test
    public void unverifiableOneTapTokenFails() {
        AtomicReference<Integer> code = new AtomicReference<>();
        LoginApi.verifyLoginToken("token", "CM", new LoginApi.LoginTokenCallback() {
            @Override
            public void onSuccess(boolean firstLogin, long uid, String sKey, String imSig, long expireTime, String phoneNo) {
                code.set(0);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                code.set(errorCode);
            }
        });
        waitFor(() -> code.get() != null);
        // Success would store 0 here, so any nonzero value shows the token was refused.
        assertTrue(code.get() != 0);
    }

    // LOGIN-17
    @Test
    public void signOutEndsTheSession() throws Exception {
        // The nanoTime remainder adds up to five digits to the nickname, so each run signs in a
        // new account.
        UserInfo me = newAccount("签退" + System.nanoTime() % 100000, 0, "广东", "深圳");
        signIn(me);
        AtomicReference<Boolean> result = new AtomicReference<>();
        LoginApi.signOut(new LoginApi.SignOutCallback() {
            @Override
            public void onResult(boolean success) {
                result.set(success);
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        waitFor(() -> result.get() != null);
        assertTrue(result.get());
    }

    // LOGIN-18: the account is closed on the server; a second logout of it is refused.
    @Test
    public void logoutClosesTheAccountOnce() throws Exception {
        UserInfo me = newAccount("登出" + System.nanoTime() % 100000, 1, "广东", "深圳");
        // loginType and openId are set on the account before it is signed in and logged out.
        me.loginType = 1;
        me.openId = "QQOPENID";
        signIn(me);
        assertTrue(logout());
        // The second logout reports false through onResult rather than calling onError.
        assertFalse(logout());
    }

    private boolean logout() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        LoginApi.logout(new LoginApi.LogoutCallback() {
            @Override
            public void onResult(boolean success) {
                result.set(success);
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }
}
