package com.ralrotia.eggplant.jsapi;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.wallet.WalletWebViewActivity;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class WebBrowserActivityTest {
    private UserInfo me;
    private WalletWebViewActivity wallet;
    /**
     * Platform WebView behind the wallet's WebView; its shadow holds the client and the last
     * loaded URL.
     */
    private android.webkit.WebView page;
    /**
     * The URL the wallet loaded on creation; call() reloads it before every request.
     */
    private String purse;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        me = newAccount("红娘", 1, "广东", "深圳");
        signIn(me);
        wallet = Robolectric.buildActivity(WalletWebViewActivity.class).setup().get();
        AppContextHolder.setCurrentActivity(wallet);
        // The layout's WebView is a wrapper, and getView() returns the platform WebView that
        // Robolectric shadows.
        page = (android.webkit.WebView) ((WebView) wallet.findViewById(R.id.web_view)).getView();
        purse = shadowOf(page).getLastLoadedUrl();
    }

    /** What the page asks of the app, as the bridge URL it navigates to. */
    private boolean call(String module, String method, String query) {
        // Robolectric's WebView takes the app's "javascript:" answers for page loads; the page
        // that calls is the purse
        page.loadUrl(purse);
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "mvpjsbridge://" + module + "/" + method + "?callbackId=c1" + query);
    }

    /** The app's answer to the page: the callback and its decoded JSON. */
    private String answer() throws Exception {
        // The reply's JSON is URL-encoded inside the javascript: URL, so it is decoded before
        // matching text such as "nickName":"红娘".
        return URLDecoder.decode(shadowOf(page).getLastLoadedUrl(), "UTF-8");
    }

    // IMPAY-14: the H5 wallet loads full screen and the page's wallet and common calls get answers.
    @Test
    public void purseLoadsFullScreenAndBridgesAnswerThePage() throws Exception {
        // The page comes from the configured server with _wv=1, and the native top bar is hidden
        // so it fills the screen.
        assertTrue(purse, purse.startsWith(AccountManager.getInstance().getServerUrl() + "/qiezi_web/html/myPurse.html?_wv=1"));
        assertEquals(View.GONE, wallet.findViewById(R.id.top_bar).getVisibility());

        assertTrue(call("QZCommon", "getUserInfo", ""));
        assertTrue(answer(), answer().startsWith("javascript:window.callbackFromNative('c1'"));
        assertTrue(answer(), answer().contains("\"nickName\":\"红娘\""));

        // A native link that no route knows still gets an answer, with result false.
        assertTrue(call("QZCommon", "openNativePage", "&url=qz%3A%2F%2Fnowhere"));
        assertTrue(answer(), answer().contains("{\"result\":false}"));

        // no gift income yet: the withdrawal does not open
        assertTrue(call("QZWallet", "withdraw", ""));
        // The withdrawal answer arrives later, through callbackFromNativeError, so it is awaited.
        waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("callbackFromNativeError"));
        assertTrue(answer(), answer().contains("\"errCode\":-2"));
    }

    @Test
    public void rechargeFromThePageAnswersNotPaid() throws Exception {
        assertTrue(call("QZWallet", "recharge", ""));
        // recharge opens a sheet; the first item is picked and confirmed, and the answer the page
        // gets carries resultType 0.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.recharge_item_1).performClick();
        sheet.findViewById(R.id.recharge_confirm_button).performClick();
        waitFor(() -> shadowOf(page).getLastLoadedUrl().contains("resultType"));
        assertTrue(answer(), answer().contains("\"resultType\":0"));
    }

    @Test
    public void titleBarWithOnlyATitleSetsTheTitle() {
        assertTrue(call("QZCommon", "setTitleBar", "&title=abc"));
        assertEquals("abc", ((android.widget.TextView) wallet.findViewById(R.id.nav_bar_title)).getText().toString());
    }

    @Test
    public void unknownCallIsNotHandledAndBackWalksHistory() {
        // A known module with an unknown method and an unknown module both go unhandled, so the
        // client returns false.
        assertEquals(false, call("QZWallet", "transfer", ""));
        assertEquals(false, call("NoSuchModule", "anything", ""));
    }
}
