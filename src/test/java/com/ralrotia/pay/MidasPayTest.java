/*
 * Tests MidasPay.launchPay against MidasTestCashier, recording each PayCallback outcome as a
 * string in outcomes. The cashier's requests list and payAll are reached statically, so tearDown
 * resets it after every test. Paid and cancelled answers are checked only after the main looper is
 * idled, while the missing open id is checked straight after the call.
 */
package com.ralrotia.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.midas.api.MidasTestCashier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MidasPayTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity and empty outcomes
     * list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> outcomes = new ArrayList<>();
    private final PayCallback callback = new PayCallback() {
        public void onPaySuccess(int realSaveNum) { outcomes.add("paid " + realSaveNum); }
        public void onPayError(int errCode, String errMsg) { outcomes.add("error " + errCode); }
        public void onPayCancel() { outcomes.add("cancel"); }
    };

    private static PayParams params() {
        PayParams params = new PayParams();
        params.appId = "offer-1";
        // A non-null openId is what lets launchPay reach the cashier;
        // noOpenIdIsAnErrorWithoutPaying sets it to null.
        params.openId = "42";
        return params;
    }

    @After
    public void tearDown() {
        MidasTestCashier.reset();
    }

    // LIB-14: a recharge is asked of Midas with the app's offer and the price, and its answer returned.
    @Test
    public void rechargeGoesToMidasAndReportsItsAnswer() {
        MidasPay.launchPay(activity, 60, params(), callback);
        shadowOf(Looper.getMainLooper()).idle();
        // Before payAll, the cashier answers with a cancel.
        assertEquals("[cancel]", outcomes.toString());

        // After payAll the next launch is paid, and its outcome lands at index 1, after the
        // earlier cancel.
        MidasTestCashier.payAll();
        MidasPay.launchPay(activity, 60, params(), callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("paid 60", outcomes.get(1));
        // The first recorded request carries offerId from params.appId, saveValue from the amount
        // 60, and zoneId "1".
        assertEquals("offer-1", MidasTestCashier.requests.get(0).offerId);
        assertEquals("60", MidasTestCashier.requests.get(0).saveValue);
        assertEquals("1", MidasTestCashier.requests.get(0).zoneId);
    }

    @Test
    public void noOpenIdIsAnErrorWithoutPaying() {
        PayParams params = params();
        params.openId = null;
        MidasPay.launchPay(activity, 60, params, callback);
        // No looper idle is needed: the error 10000 is already recorded when launchPay returns.
        assertEquals("[error 10000]", outcomes.toString());
    }
}
