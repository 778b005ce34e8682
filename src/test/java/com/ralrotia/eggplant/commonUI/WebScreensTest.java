/*
 * Robolectric tests for the agreement screen and the web page screen. Each test starts from a
 * plain Activity that is registered as the current activity. The contract test runs from
 * RoomHelper.checkContract to the started EMContractActivity and back through the callback. It
 * then checks that a second check answers at once without starting the screen. The cancel test
 * sets ContractCallbackHolder directly. The web test opens a page through the router, feeds a load
 * error to the web view client and checks the error view and its retry.
 */
package com.ralrotia.eggplant.commonUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.device.DeviceInfoProvider;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.route.DMRouter;
import com.ralrotia.ui.button.UIButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.Map;

// The agreement screen and the app's web page.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its background ids, which only the real BitmapFactory answers
public class WebScreensTest {
    /**
     * The launching activity for every screen; the intents it starts are read through its shadow.
     */
    private Activity caller;

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // AccountManager gets a DeviceInfoProvider before any screen is built.
        AccountManager.getInstance().setDeviceInfoProvider(new DeviceInfoProvider());
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setCurrentActivity(caller);
    }

    // APP-24: the anchor contract is signed once: a tap on confirm is refused until the box is
    // ticked; the box enables confirm, confirm answers and closes.
    @Test
    public void contractIsSignedOnce() {
        // Cleared first, so the test starts with nothing saved under ROOM_STORE_KEY and the first
        // check has to start the screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("ROOM_STORE_KEY", 0).edit().clear().commit();
        boolean[] signed = new boolean[1];
        RoomHelper.getInstance().checkContract(caller, on -> signed[0] = on);
        Intent started = shadowOf(caller).getNextStartedActivity();
        // Built from the intent that checkContract started, so the screen gets whatever that
        // intent carries. visible() attaches it, so the raw touch events below reach the button.
        EMContractActivity screen = Robolectric.buildActivity(EMContractActivity.class, started).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        UIButton confirm = screen.findViewById(R.id.contract_confirm_ok_btn);
        // A raw down-and-up touch pair with the box unticked. The confirm must not answer the
        // callback.
        confirm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        confirm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(signed[0]);
        assertEquals("确定", confirm.getText());
        assertEquals("我已经阅读并同意合作协议", ((TextView) screen.findViewById(R.id.contact_readed_text)).getText().toString());
        CheckBox box = screen.findViewById(R.id.contact_checkBox);
        box.setChecked(true);
        assertEquals(0, confirm.getState());
        box.setChecked(false);
        assertEquals(3, confirm.getState());
        // Ticked again before the real click, which must answer true and finish the screen.
        box.setChecked(true);
        confirm.performClick();
        assertTrue(signed[0]);
        assertTrue(screen.isFinishing());

        // signed: the next check answers at once
        boolean[] again = new boolean[1];
        // Same helper and caller: the signed state is remembered, so the callback fires
        // synchronously and no activity is started.
        RoomHelper.getInstance().checkContract(caller, on -> again[0] = on);
        assertTrue(again[0]);
        assertEquals(null, shadowOf(caller).getNextStartedActivity());
    }

    // Leaving the contract without confirming calls nothing back.
    @Test
    public void cancelledContractCallsNothing() {
        boolean[] called = new boolean[1];
        // The callback goes straight into the static holder, without checkContract. It is reset at
        // the end so later tests do not see it.
        ContractCallbackHolder.callback = () -> called[0] = true;
        EMContractActivity screen = Robolectric.buildActivity(EMContractActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.contract_cancel_btn).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(called[0]);
        ContractCallbackHolder.callback = null;
    }

    // APP-25: the web route opens the page, stamped; a failed load shows the error view, whose
    // button loads it again.
    @Test
    public void webPageLoadsAndRetries() {
        // jump must report success. The intent it starts carries the title and url into
        // WebViewActivity.
        assertTrue(DMRouter.getInstance().build("web").withValue("title", "帮助").withValue("url", "http://127.0.0.1/help.html").jump());
        Intent started = shadowOf(caller).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        com.tencent.smtt.sdk.WebView x5 = page.findViewById(R.id.web_view);
        // The SDK web view wraps a platform WebView, whose shadow records the loaded URLs and the
        // installed client.
        android.webkit.WebView web = (android.webkit.WebView) x5.getView();
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/help.html", loaded.getPath());
        // The loaded URL keeps its path and gains a positive ts query parameter.
        assertTrue(Long.parseLong(loaded.getQueryParameter("ts")) > 0);
        assertEquals("帮助", ((TextView) page.findViewById(R.id.nav_bar_title)).getText().toString());

        // The error goes straight to the installed client with a main-frame request for the same
        // URL. The page must then show the error view and hide the web view.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(loaded), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        View error = page.findViewById(R.id.layout_webview_error_empty);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, x5.getVisibility());

        // Loading about:blank first changes the last loaded URL. The check below then proves that
        // the retry button loaded help.html again.
        web.loadUrl("about:blank");
        error.findViewById(R.id.empty_button).performClick();
        assertEquals(View.VISIBLE, x5.getVisibility());
        Uri again = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/help.html", again.getPath());
    }

    /**
     * A minimal main-frame GET request for the given URL, with no redirect, no gesture and no
     * headers, as passed to onReceivedError.
     */
    private static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return url;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
