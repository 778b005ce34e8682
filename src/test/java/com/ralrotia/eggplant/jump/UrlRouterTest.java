package com.ralrotia.eggplant.jump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;
import com.ralrotia.eggplant.mineTab.MyHomePageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UrlRouterTest {
    private Activity top;

    @Before
    public void setUp() {
        // The router reads both the app context and the current activity, so both are set before
        // any route call.
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        top = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setCurrentActivity(top);
    }

    // IMPAY-15: a web link opens in the in-app browser, a native link on its own screen.
    @Test
    public void webAndNativeLinksOpenTheirScreens() {
        assertTrue(UrlRouter.route("https://example.org/event"));
        Intent web = shadowOf(top).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/event", web.getStringExtra("url"));

        // user ids are longs
        assertTrue(UrlRouter.route("qz://homepage?uid=3000000001"));
        Intent home = shadowOf(top).getNextStartedActivity();
        assertEquals(MyHomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(3000000001L, home.getLongExtra("userID", 0));
    }

    @Test
    public void unknownLinksAreNotRouted() {
        // An unknown qz host, a non-web scheme and null each return false.
        assertFalse(UrlRouter.route("qz://nowhere"));
        assertFalse(UrlRouter.route("ftp://example.org/file"));
        assertFalse(UrlRouter.route(null));
        // None of the three started a screen, so the shadow's queue is empty.
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    @Test
    public void homepageLinkWithoutAUserIdIsNotRouted() {
        // The homepage route needs uid; without it nothing is started.
        assertFalse(UrlRouter.route("qz://homepage"));
        assertNull(shadowOf(top).getNextStartedActivity());
    }
}
