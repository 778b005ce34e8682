/*
 * Drives the debug settings, debug browser and supervisor screens against the backend set by
 * pointAtBackend, after signing in a newly created account. Each screen is reached through the
 * router from a plain caller activity, as the app does. open() checks the intent the route
 * started, builds the screen from it and makes it current, so its dialogs and jumps land on it.
 * DebugSettings is a process-wide singleton, so tearDown resets the two fields these tests change.
 * The last test swaps AccountManager's device info provider and must put it back before it ends.
 */
package com.ralrotia.eggplant.debug;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.SplashActivity;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.UserRegistActivity;
import com.ralrotia.route.DMRouter;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.wheelpicker.WheelPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// The debug screens: settings, the in-app browser and the supervisor page.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its background ids, which only the real BitmapFactory answers
public class DebugScreensTest {
    /**
     * The account created and signed in by setUp; the supervisor test looks for its nick name and
     * id in the server's list.
     */
    private UserInfo me;
    /**
     * Plain activity that every route starts from: open() reads the next started intent from its
     * shadow, so it stays current until a route is jumped.
     */
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        // The nanoTime suffix keeps nick names from repeating across runs on the same backend; a
        // nanoTime ending in 123456789 gives the suffix 56789.
        me = newAccount("调试" + System.nanoTime() % 100000, 0, "广东", "深圳");
        signIn(me);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Router jumps start from the current activity, so this must be set before any open()
        // call.
        AppContextHolder.setCurrentActivity(caller);
    }

    @After
    public void tearDown() {
        // Without this reset the launch counter and network flag set by one test would leak into
        // the next through the singleton; the environment test expects launchCount to be exactly
        // 1.
        DebugSettings.getInstance().launchCount = 0;
        DebugSettings.getInstance().networkDebug = false;
    }

    /** Opens the route's screen the way the app does, from the current activity. */
    private <T extends Activity> ActivityController<T> open(String route, Class<T> type) {
        // jump() returns false when no screen is registered for the route, and the test fails here
        // before any intent is read.
        assertTrue(DMRouter.getInstance().build(route).jump());
        Intent started = shadowOf(caller).getNextStartedActivity();
        // Fails if the route resolved to a different activity class than the caller expects.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The screen is built from the very intent the router produced, so any extras the route
        // added reach onCreate.
        ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
        // Made current so that dialogs and later jumps from this screen use it as their host
        // instead of the caller.
        AppContextHolder.setCurrentActivity(controller.get());
        return controller;
    }

    // APP-20: the switches change the settings, the matchmaker flag reaches the server, and the
    // settings outlive the screen.
    @Test
    public void debugSwitchesAreKept() {
        ActivityController<DebugActivity> controller = open("debug", DebugActivity.class);
        DebugActivity screen = controller.get();
        ((CheckBox) screen.findViewById(R.id.debug_checkbox_show_roomid)).setChecked(true);
        // Checking the show-roomid box writes DebugSettings.networkDebug at once, with no separate
        // save step.
        assertTrue(DebugSettings.getInstance().networkDebug);

        ((CheckBox) screen.findViewById(R.id.user_setting_checkBox)).setChecked(true);
        // The matchmaker box updates the signed-in user at once; the server's answer is awaited
        // through the toast below.
        assertEquals(1, UserManager.getInstance().userInfo.makeMatcher);
        // The toast uses a custom view, so its text is read from toast_content_text; the wait ends
        // only on the success text 更新成功.
        waitFor(() -> ShadowToast.getLatestToast() != null && "更新成功".equals(toastText()));

        // Ending the screen's lifecycle must be enough to persist the settings.
        controller.pause().stop().destroy();
        // A new instance loaded from prefs under CACHE_KEY, not the singleton, so the assertion
        // sees what was written to storage.
        DebugSettings saved = (DebugSettings) new DebugSettings().loadFromPrefs(RuntimeEnvironment.getApplication(), DebugSettings.CACHE_KEY);
        assertTrue(saved.networkDebug);
    }

    private static String toastText() {
        // Throws if no toast has been shown yet, so callers check getLatestToast() first.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content_text);
        return text.getText().toString();
    }

    // APP-20: picking another server environment logs out, keeps the choice and starts the app over.
    @Test
    public void environmentSwitchLogsOutAndRestarts() {
        DebugActivity screen = open("debug", DebugActivity.class).get();
        // Opens the environment wheel; position 1 is then picked without animation and the
        // picker's complete button is clicked.
        screen.findViewById(R.id.user_setting_env).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelPicker) picker.findViewById(R.id.wheel_picker)).setSelectedItemPosition(1, false);
        picker.findViewById(R.id.data_picker_complete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The second dialog is the logout confirmation; the switch takes effect only after its OK.
        confirm.findViewById(R.id.room_dialog_confirm_ok_btn).performClick();

        // launchCount starts at 0 after tearDown, so 1 here is the increment made by this switch
        // alone.
        assertEquals(1, DebugSettings.getInstance().launchCount);
        assertEquals("测试环境", ((UIButton) screen.findViewById(R.id.user_setting_env)).getText());
        // Logging out leaves the current user with userId 0.
        assertEquals(0, UserManager.getInstance().userInfo.userId);
        assertTrue(screen.isFinishing());
        // Advances the main looper's clock by two seconds so a restart posted with a delay has
        // been started before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertNotNull(restart);
        // The restart is recognised by its launcher category, not by a class name.
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));

        // logout opens a login page, and the launcher that the restart opens routes to another one;
        // a restart that clears the task leaves only the second
        assertEquals(UserRegistActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Marks the splash guide as shown in the curUser prefs before the splash is built, so the
        // splash reads it on creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("curUser", Context.MODE_PRIVATE).edit().putBoolean("SPLASH_GUIDE_SHOWED", true).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Counts the login pages left after the restart. With FLAG_ACTIVITY_CLEAR_TASK the one
        // from logout is cleared, so the count starts at 0, otherwise at 1. The splash routing to
        // the login page adds one. Clear task plus splash login gives 0 + 1 = 1 and passes; no
        // clear task plus splash login gives 2 and fails.
        int loginPages = (restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 ? 0 : 1;
        if (UserRegistActivity.class.getName().equals(shadowOf(splash).getNextStartedActivity().getComponent().getClassName())) {
            loginPages++;
        }
        assertEquals(1, loginPages);
    }

    // APP-21: the debug browser loads the typed address with the app in its user agent.
    @Test
    public void debugBrowserLoadsTheTypedAddress() {
        DebugActivity debug = open("debug", DebugActivity.class).get();
        debug.findViewById(R.id.web_browser_item).performClick();
        Intent started = shadowOf(debug).getNextStartedActivity();
        DebugWebBrowserActivity browser = Robolectric.buildActivity(DebugWebBrowserActivity.class, started).setup().get();
        ((EditText) browser.findViewById(R.id.browser_edit_view)).setText("http://127.0.0.1/page.html");
        // Types an address and opens it with the button, as a user would.
        browser.findViewById(R.id.url_open_button).performClick();
        // The browser's webView is a wrapper; getView() gives the platform WebView, whose shadow
        // records the last URL loaded.
        android.webkit.WebView web = (android.webkit.WebView) browser.webView.getView();
        assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());
        // The agent string must end with a space, App/ and the version AccountManager reports.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" App/" + com.ralrotia.account.AccountManager.getInstance().getAppVersion()));
    }

    // APP-23: going on and off duty changes the server's list and the status; clearing asks first.
    @Test
    public void supervisorPageFollowsTheServerList() {
        GMSuperviseActivity screen = open("gm_supervise", GMSuperviseActivity.class).get();
        TextView status = screen.findViewById(R.id.supervise_status_text_view);
        // Waits for the first status from the server before acting, so the later waits see a
        // change rather than the initial text.
        waitFor(() -> status.getText().length() > 0);

        screen.findViewById(R.id.btn_on_work).performClick();
        // Going on duty is confirmed only through the server's answers: first the status text,
        // then the list.
        waitFor(() -> status.getText().toString().contains("督导中"));
        TextView list = screen.findViewById(R.id.superviser_list_view);
        // A supervisor appears in the list as nickName (userId).
        waitFor(() -> list.getText().toString().contains(me.nickName + " (" + me.userId + ")"));
        assertEquals(3, ((UIButton) screen.findViewById(R.id.btn_on_work)).getState());
        assertEquals(0, ((UIButton) screen.findViewById(R.id.btn_on_not_work)).getState());

        // Clearing does not act at once; it opens a confirmation dialog, and only its OK button
        // makes the call.
        screen.findViewById(R.id.btn_clear_supervise).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        UIButton ok = confirm.findViewById(R.id.room_dialog_confirm_ok_btn);
        assertEquals("确定", ok.getText());
        ok.performClick();
        waitFor(() -> status.getText().toString().contains("不在督导"));
    }

    // A failed call hands its error code on.
    @Test
    public void supervisorCallErrorsCarryTheCode() throws Exception {
        // Collects the callbacks of both calls below.
        AtomicErrors errors = new AtomicErrors();
        // A query against the working backend first, so a failure later can only come from the
        // changed server URL.
        SuperviseApi.query(me.userId, errors);
        waitFor(() -> errors.users != null);
        com.ralrotia.account.AccountManager.getInstance().setDeviceInfoProvider((com.ralrotia.account.AppConfig) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{com.ralrotia.account.AppConfig.class},
                (proxy, method, args) -> method.getName().equals("getServerUrl") ? "http://127.0.0.1:1"
                        : method.getReturnType() == long.class ? 0L : method.getReturnType() == String.class ? "QZ" : null));
        try {
            SuperviseApi.enable(me.userId, errors);
            // enable must report the failed request through onError with a nonzero code.
            waitFor(() -> errors.code != 0);
        } finally {
            // Restores the backend in finally, even when the wait times out, because
            // AccountManager is shared with every later test.
            pointAtBackend();
        }
    }

    /**
     * Records the latest callback results; the fields are volatile so waitFor, polling on the test
     * thread, sees values written from the callback's thread.
     */
    static class AtomicErrors implements SuperviseApi.SuperviseCallback {
        volatile java.util.List<Long> users;
        volatile int code;

        @Override
        public void onSuccess(java.util.List<Long> users) {
            this.users = users;
        }

        @Override
        public void onError(int errorCode, String message) {
            code = errorCode;
        }
    }
}
