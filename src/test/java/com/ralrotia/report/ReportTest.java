/*
 * Checks that events sent through EventReporter, ReportSender, ReportEventBuilder and PageTracker
 * reach both BootConfig's listeners and the report inspector's toast. setUp registers events::add
 * as a BootConfig listener, so each sent event name is appended in order. It also turns the
 * inspector on, so each event shows a toast that shown() reads back, and tearDown turns it off
 * again. The lifecycle test clears AppLifecycleTracker's private initialized flag by reflection
 * before calling init with this test's application.
 */
package com.ralrotia.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.report.inspector.ReportEvent;
import com.ralrotia.report.inspector.ReportInspector;
import com.ralrotia.report.inspector.ReportMoreSheet;
import com.ralrotia.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportTest {
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list even though
     * BootConfig keeps its listeners.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The test reads the name set in pageType back as test_page_enter and test_page_exit.
     */
    public static class PageActivity extends ReportBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pageType = "test_page";
        }
    }

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        BootConfig.getInstance().addListener(events::add);
        ReportInspector.getInstance().setShowReport(true);
    }

    @After
    public void tearDown() {
        ReportInspector.getInstance().setShowReport(false);
    }

    /** The last event as the report inspector shows it, e.g. (name={"k":"v"}). */
    private static String shown() {
        // Throws if no toast has been shown; the text has the form (name=json), for example
        // (gift_click={"gift_id":"7"}).
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    // LIB-05: an event with params reaches the inspector and the reporting SDK.
    @Test
    public void reportEventSendsParams() {
        EventReporter.getInstance().reportEvent("gift_click", Arrays.asList(new EventReporter.EventParam("gift_id", "7")));
        assertEquals("gift_click", events.get(events.size() - 1));
        assertEquals("(gift_click={\"gift_id\":\"7\"})", shown());
    }

    @Test
    public void emptyParamsSendNothingButTheMapFormsSendNull() {
        // An empty parameter list sends no event at all, so the list must still be empty before
        // the next three calls.
        EventReporter.getInstance().reportEvent("nothing", Collections.emptyList());
        assertTrue(events.isEmpty());
        // A null parameter list, an empty map and a call with no parameters each send their event,
        // and they arrive in call order.
        EventReporter.report("with_null", null);
        ReportSender.report("with_map", new HashMap<>());
        ReportEventBuilder.getInstance().report("no_params");
        assertEquals(Arrays.asList("with_null", "with_map", "no_params"), events);
    }

    // LIB-07: a report page sends <page>_enter when shown and <page>_exit with its stay.
    @Test
    public void pageEnterAndExitFollowTheActivityLifecycle() throws Exception {
        // The tracker is a singleton, and this flag is reset so that init runs again for the test
        // application.
        Field initialized = AppLifecycleTracker.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(AppLifecycleTracker.getInstance(), false);
        AppLifecycleTracker.getInstance().init(RuntimeEnvironment.getApplication());

        ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class).setup();
        // Opening the page makes it AppContext's current activity.
        assertEquals(page.get(), AppContext.getCurrentActivity());
        assertTrue(events.contains("test_page_enter"));
        // Pausing and then stopping the page sends its exit event last.
        page.pause().stop();
        assertEquals("test_page_exit", events.get(events.size() - 1));

        // Stays in the background for 300 ms, so the stay reported below can show that this gap is
        // not counted.
        Thread.sleep(300);
        // Restarting the stopped page reports enter_from "continue" rather than a fresh entry.
        page.start();
        assertEquals("(test_page_enter={\"enter_from\":\"continue\"})", shown());
        PageTracker.getInstance().exitPage("test_page");
        // Strips every non-digit from the toast text, which assumes that the duration is the only
        // number in it: a text of {"duration":"12"} gives 12.
        long duration = Long.parseLong(shown().replaceAll("\\D", ""));
        // A value below the 300 ms sleep shows that the time spent stopped was left out of the
        // stay.
        assertTrue("background time left out: " + duration, duration < 300);
    }

    // A page that reports its hide with its own params sends them with its exit.
    @Test
    public void pageHideSendsItsParams() {
        PageTracker.getInstance().enterPage("chat");
        PageTracker.getInstance().reportPageHide("chat", Arrays.asList(new EventReporter.EventParam("peer", "9")));
        // The exit toast must carry the peer parameter passed to reportPageHide.
        assertTrue(shown(), shown().contains("\"peer\":\"9\""));
    }

    // LIB-37: the inspector sheet hands each button to its listener and closes.
    @Test
    public void moreSheetButtonsReachListenerAndClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        List<String> taps = new ArrayList<>();
        ReportMoreSheet sheet = new ReportMoreSheet(activity).setListener(new ReportMoreSheet.Listener() {
            public void share() { taps.add("share"); }
            public void shareCurrent() { taps.add("current"); }
            public void remoteService() { taps.add("remote"); }
            public void cancel() { taps.add("cancel"); }
        });
        // Showing the sheet adds it as a full-size child of host; the check below that host is
        // empty shows that the click removed it again.
        sheet.show(host, new FrameLayout.LayoutParams(-1, -1));
        sheet.findViewById(com.ralrotia.report.R.id.report_more_remote_service).performClick();
        // Only the remote service callback fires for the remote service button.
        assertEquals(Collections.singletonList("remote"), taps);
        assertEquals(0, host.getChildCount());
        // A ReportEvent with null parameters renders them as {}.
        assertEquals("(tap={})", new ReportEvent("tap", null).toString());
    }
}
