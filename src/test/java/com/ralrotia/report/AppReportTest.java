/*
 * Robolectric tests that lifecycle, install state, permission prompts and IM sends are reported
 * with the right parameters. Every report passes through a BootConfig listener from setUp that
 * records the event name and parses the parameters back out of the toast ReportInspector shows
 * while setShowReport is on, so paramsOf can look up the latest parameters of a name.
 * AccountManager gets a proxy AppConfig whose app version each test can change between checks.
 * Lifecycle tests first put the shared AppLifecycleTracker singleton back to a fresh state through
 * reflection.
 */
package com.ralrotia.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.PermissionActivity;
import com.ralrotia.commonutils.PermissionUtil;
import com.ralrotia.commonutils.UserPreferences;
import com.ralrotia.report.inspector.ReportInspector;
import com.ralrotia.ui.R;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMValueCallBack;

import org.json.JSONObject;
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
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppReportTest {
    /**
     * The listener appends to both lists for each event whose toast parses, so params.get(i)
     * belongs to events.get(i).
     */
    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> params = new ArrayList<>();
    /**
     * Returned by the proxy's getAppVersion on each call, so assigning it mid-test changes the
     * version the next install check sees.
     */
    private String version = "1.2.0";
    /**
     * Switched off in tearDown because the listener stays on the BootConfig singleton; later
     * tests' reports would otherwise still reach it and read toasts for this instance.
     */
    private boolean listening = true;

    @Before
    public void setUp() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // A dynamic proxy stands in for AppConfig: getAppVersion returns the current version
        // field, getPackageNameList an empty list, any other String method an empty string, and
        // all else null.
        AccountManager.getInstance().setDeviceInfoProvider((AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAppVersion": return version;
                        case "getPackageNameList": return Collections.emptyList();
                        default: return method.getReturnType() == String.class ? "" : null;
                    }
                }));
        ReportInspector.getInstance().setShowReport(true);
        BootConfig.getInstance().addListener(event -> {
            if (!listening) {
                return;
            }
            events.add(event);
            // The toast reads (name={json}); dropping everything through the first '=' and the
            // final ')' leaves the JSON, e.g. (app_open={"a":"b"}) gives {"a":"b"}. Text that does
            // not parse fails the test with the whole toast as message.
            String shown = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
            try {
                params.add(new JSONObject(shown.substring(shown.indexOf('=') + 1, shown.length() - 1)));
            } catch (Exception e) {
                throw new IllegalStateException(shown, e);
            }
        });
    }

    @After
    public void tearDown() {
        listening = false;
        ReportInspector.getInstance().setShowReport(false);
    }

    /**
     * lastIndexOf picks the newest report of the name, so an event sent twice yields its second
     * parameters; a name never reported gives index -1 and get throws.
     */
    private JSONObject paramsOf(String event) {
        return params.get(events.lastIndexOf(event));
    }

    /** The tracker as at the start of a fresh process (tests share one). */
    private static void restartLifecycleTracking() throws Exception {
        // Each pair names a private tracker field and its value in a new process; after the reset,
        // init registers on the current Application and AppEventReporter's listeners are
        // registered again.
        Object[][] fresh = {{"initialized", false}, {"startedActivityCount", 0}, {"activityCount", 0},
                {"appInForeground", false}, {"previousActivityName", ""}, {"currentActivityName", ""}};
        for (Object[] value : fresh) {
            Field field = AppLifecycleTracker.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(AppLifecycleTracker.getInstance(), value[1]);
        }
        AppLifecycleTracker.getInstance().init(RuntimeEnvironment.getApplication());
        AppEventReporter.getInstance().registerListeners();
    }

    // LIB-06: opening the app reports where it came from, and leaving reports the stay.
    @Test
    public void appOpenAndBackgroundAreReported() throws Exception {
        restartLifecycleTracking();
        // setup() runs create, start and resume; with the started count reset this is the first
        // start, reported as app_open from organic because no source was set.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("organic", paramsOf("app_open").getString("open_from_action"));
        // The page entered here is what app_background reports as current_page once the only
        // Activity stops.
        PageTracker.getInstance().enterPage("home");
        screen.pause().stop();
        assertEquals("home", paramsOf("app_background").getString("current_page"));

        // reportPush records push-7 as the source of the next open; restarting the stopped
        // Activity reports app_open from push with that detail, and is_cold_start "0" because this
        // is a return from background.
        AppEventReporter.getInstance().reportPush("push-7");
        screen.restart();
        JSONObject open = paramsOf("app_open");
        assertEquals("push", open.getString("open_from_action"));
        assertEquals("push-7", open.getString("open_from_action_detail"));
        assertEquals("0", open.getString("is_cold_start"));
    }

    // LIB-08: first start, reinstall and update are told apart and reported.
    @Test
    public void installStatesAreDetected() {
        // With preferences cleared no earlier version is stored, so the check reports install and
        // saves the current version under GobalState.version; the looper is idled first so queued
        // work has run.
        UserPreferences.getInstance().getUserPreferences().edit().clear().commit();
        InstallStateTracker.getInstance().checkInstallState();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("install", paramsOf("app_install").optString("action"));
        assertEquals(version, UserPreferences.getInstance().getUserPreferences().getString("GobalState.version", null));

        // Clearing again and checking reports reinstall rather than install, so the tracker tells
        // the two apart from state outside these just-wiped preferences.
        UserPreferences.getInstance().getUserPreferences().edit().clear().commit();
        InstallStateTracker.getInstance().checkInstallState();
        assertEquals("reinstall", paramsOf("app_install").optString("action"));

        // The stored 1.2.0 now differs from the reported 1.10.0: app_install says update, and
        // app_update carries both versions.
        version = "1.10.0";
        InstallStateTracker.getInstance().checkInstallState();
        assertEquals("update", paramsOf("app_install").optString("action"));
        assertEquals("1.2.0", paramsOf("app_update").optString("old_version"));
        assertEquals("1.10.0", paramsOf("app_update").optString("update_version"));
    }

    // LIB-09: asking for a permission reports the prompt, and the user's answer reaches the caller.
    @Test
    public void permissionPromptAndAnswerAreReported() throws Exception {
        restartLifecycleTracking();
        // Asking for the camera reports camera_permission_prompt with trigger activation; the
        // request is answered by calling the fragment it adds under the tag RxPermissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        PermissionUtil.requestPermission(activity, (granted, rationale, permission) -> answers.add(permission + ":" + granted),
                Manifest.permission.CAMERA);
        assertEquals("activation", paramsOf("camera_permission_prompt").optString("trigger"));
        // the framework's answer to the request
        Fragment asker = activity.getFragmentManager().findFragmentByTag("RxPermissions");
        // A denial must reach the callback as granted false and also be reported as
        // camera_permission_deny.
        asker.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("[android.permission.CAMERA:false]", answers.toString());
        assertTrue(events.contains("camera_permission_deny"));
    }

    @Test
    public void permissionActivityHandsTheResultBackOnce() {
        // Given the Application as context, requestPermissions starts PermissionActivity carrying
        // its request code in KEY_REQUEST_CODE; the Activity is built from that same intent and
        // answered twice, and the callback must run once with the raw result 0
        // (PERMISSION_GRANTED) before the Activity finishes.
        List<String> answers = new ArrayList<>();
        PermissionUtil.requestPermissions(RuntimeEnvironment.getApplication(), new String[]{Manifest.permission.RECORD_AUDIO},
                (perms, results) -> answers.add(perms[0] + ":" + results[0]));
        Intent toAsk = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, toAsk).setup().get();
        int code = toAsk.getIntExtra("KEY_REQUEST_CODE", -1);
        asking.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        asking.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[android.permission.RECORD_AUDIO:0]", answers.toString());
        assertTrue(asking.isFinishing());
    }

    // LIB-11: a sent IM message is reported with its sender, receiver and text.
    @Test
    public void sentImMessageIsReported() throws Exception {
        // Logging in as u1 makes u1 the sender; idling lets queued main-looper work, such as the
        // SDK callbacks, run before the report is read.
        TIMManager.getInstance().setUserConfig(new TIMUserConfig());
        TIMManager.getInstance().login("u1", "sig", new com.tencent.imsdk.TIMCallBack() {
            public void onError(int code, String desc) { }
            public void onSuccess() { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        TIMMessage message = new TIMMessage();
        TIMTextElem text = new TIMTextElem();
        text.setText("hi");
        message.addElement(text);
        // The callback picks the report: success goes to reportSendSuccess, expected as
        // im_sendmessage_success with sender u1, the C2C peer u2 as receiver, and the text
        // element's content.
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, "u2").sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            public void onError(int code, String desc) { ImMessageReporter.reportSendFailure(message, code, desc); }
            public void onSuccess(TIMMessage sent) { ImMessageReporter.reportSendSuccess(sent); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject sent = paramsOf("im_sendmessage_success");
        assertEquals("u1", sent.getString("sender"));
        assertEquals("u2", sent.getString("receiver"));
        assertEquals("hi", sent.getString("content"));
    }
}
