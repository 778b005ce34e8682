/*
 * Robolectric tests of the registered IMidasService paying through MidasTestCashier. setUp boots
 * the framework, builds an activity and initialises the service with its own config. Each test
 * records listener outcomes as strings and compares the whole list, and tearDown resets
 * MidasTestCashier between tests.
 */
package com.tencent.falco.midas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.falco.base.IMidasService;
import com.tencent.falco.framework.Falco;
import com.tencent.falco.framework.FalcoBootTestAccess;
import com.tencent.midas.api.MidasTestCashier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FalcoMidasTest {
    /**
     * Outcomes in call order, so one string comparison checks both which callback fired and that
     * it fired once.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final IMidasService.PayResultListener listener = new IMidasService.PayResultListener() {
        @Override
        public void onPaySucceed(int save) {
            outcomes.add("paid");
        }

        @Override
        public void onPayFail(int retCode, String msg) {
            outcomes.add("fail " + retCode);
        }

        @Override
        public void onPayCancel() {
            outcomes.add("cancel");
        }
    };
    private IMidasService midas;
    private Activity activity;

    @Before
    public void setUp() {
        FalcoBootTestAccess.boot();
        midas = Falco.getService(IMidasService.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        midas.initMidas(activity, true, midas.getConfig());
    }

    @After
    public void tearDown() {
        // MidasTestCashier keeps its requests and forced failures in static state, so they are
        // cleared after each test.
        MidasTestCashier.reset();
    }

    // FALCO-39: the registered Midas service pays with the configured offer; the stand-in is unpaid
    @Test
    public void payIsCancelledByTheUnpaidStandIn() {
        // With no forced failure the payment ends as cancelled; idling the main looper delivers
        // the callback.
        midas.pay(activity, 0, midas.getConfig(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel]", outcomes.toString());
    }

    // a failed payment is tried retry_num more times, then reported once
    @Test
    public void failedPayIsRetriedThenReported() {
        // Every request fails with code 5 until reset.
        MidasTestCashier.failAll(5);
        midas.pay(activity, 2, midas.getConfig(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[fail 5]", outcomes.toString());
        // Three requests mean the first try and two more, while the listener above heard the
        // failure only once.
        assertEquals(3, MidasTestCashier.requests.size());
        // The requests carry the offer id from the service's config; the first is checked.
        assertEquals("xxx", MidasTestCashier.requests.get(0).offerId);
    }
}
