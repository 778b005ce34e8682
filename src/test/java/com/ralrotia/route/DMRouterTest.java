/*
 * Robolectric tests of DMRouter navigation: a route is built by host or by URL, jumped, and the
 * Intent started from the current Activity is read through its shadow. setUp creates a resumed
 * Activity and makes it the current Activity in AppContextHolder, which every jump starts from.
 */
package com.ralrotia.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralrotia.commonutils.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DMRouterTest {
    private Activity caller;

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setCurrentActivity(caller);
    }

    // LIB-03: a deep link opens its screen from the current activity, query params as extras.
    @Test
    public void deepLinkStartsTargetWithQueryExtras() {
        // Host my_bank maps to the bank Activity, and the query from=wallet becomes a String
        // extra.
        assertTrue(DMRouter.getInstance().buildForUrl("eggplant://my_bank?from=wallet").jump());
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals("com.ralrotia.eggplant.wallet.bank.MyBankActivity", started.getComponent().getClassName());
        assertEquals("wallet", started.getStringExtra("from"));
    }

    @Test
    public void hostRouteAddsFlagsRequestCodeAndFinishesCaller() {
        // A request code makes the jump a start for result with code 7; the jump to main must
        // carry both CLEAR_TOP and SINGLE_TOP, and needFinishCaller finishes the caller.
        assertTrue(DMRouter.getInstance().build("main").withRequestCode(7).needFinishCaller(true).jump());
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(caller.isFinishing());
    }

    @Test
    public void unknownHostOtherSchemeOrNoCallerCannotJump() {
        // jump returns false for an unregistered host, for a URL whose scheme is not the router's,
        // and for a known host when no current Activity is set.
        assertFalse(DMRouter.getInstance().build("no_such_page").jump());
        assertFalse(DMRouter.getInstance().buildForUrl("http://my_bank").jump());
        AppContextHolder.setCurrentActivity(null);
        assertFalse(DMRouter.getInstance().build("my_bank").jump());
    }

    @Test
    public void interceptorIsAskedOnceThenJumpGoesOn() {
        // A one-element array lets the lambda count calls. The first jump goes to the interceptor,
        // starts nothing and still returns true; the second jump on the same navigator skips it
        // and starts the wallet Activity.
        int[] asked = {0};
        DMRouter.DMRouteNavigator navigator = DMRouter.getInstance().build("wallet_native")
                .setInterceptor(n -> asked[0]++);
        assertTrue(navigator.jump());
        assertEquals(1, asked[0]);
        assertEquals(null, shadowOf(caller).getNextStartedActivity());
        assertTrue(navigator.jump());
        assertEquals(1, asked[0]);
        assertEquals("com.ralrotia.eggplant.wallet.WalletActivity",
                shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
    }
}
