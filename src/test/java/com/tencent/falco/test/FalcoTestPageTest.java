/*
 * Exercises the hidden test-configuration page and the log services. openPage asks IAppTest to
 * start the page and builds the started activity by hand. row finds a setting row by its visible
 * title and returns null when no row matches, so a wrong title fails later as a
 * NullPointerException. The tests cover the tap counter on an entry view and switch persistence,
 * zipping the day's log and sending it to a send target, and the toast that reports a use-case log
 * upload.
 */
package com.tencent.falco.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.falco.base.IAppTest;
import com.tencent.falco.base.IUseCaseLogService;
import com.tencent.falco.components_shared_lib.TestUtil;
import com.tencent.falco.framework.Falco;
import com.tencent.falco.framework.FalcoBootTestAccess;
import com.tencent.falco.test.ui.SettingItemView;
import com.tencent.falco.test.ui.TestEnvironmentSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FalcoTestPageTest {

    private static TestEnvironmentSwitch openPage(Application app) {
        Falco.getService(IAppTest.class).openTestConfigUI(app);
        // The page is started from the application context passed in, so its intent is taken from
        // the application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(TestEnvironmentSwitch.class, started).setup().get();
    }

    private static SettingItemView row(TestEnvironmentSwitch page, String title) {
        // Every child of this container is cast to SettingItemView; any other child type would
        // throw ClassCastException.
        ViewGroup rows = page.findViewById(R.id.app_test_setting_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            SettingItemView item = (SettingItemView) rows.getChildAt(i);
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    // FALCO-26: ten quick taps open the hidden page, whose switches persist
    @Test
    public void hiddenPageOpensAndSwitchesPersist() throws Exception {
        Application app = FalcoBootTestAccess.boot();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TextView entry = new TextView(host);
        entry.setText("version");
        Falco.getService(IAppTest.class).setTestConfigEntry(host, entry);
        // None of the first ten clicks starts anything; only the eleventh opens the page.
        for (int i = 0; i < 10; i++) {
            entry.performClick();
            assertNull(shadowOf(host).getNextStartedActivity());
        }
        entry.performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        TestEnvironmentSwitch page = Robolectric.buildActivity(TestEnvironmentSwitch.class, started).setup().get();
        SettingItemView http = row(page, TestUtil.ConfigFlag.Http.description());
        // One click toggles the switch; the two checks confirm both the row's state and the stored
        // flag.
        http.performClick();
        assertTrue(http.isChecked());
        assertTrue(TestUtil.ConfigFlag.Http.check());
        // with a switch on, the entry says so and opens at once
        TextView again = new TextView(host);
        again.setText("version");
        // A fresh entry view is used because the marker suffix is checked right after
        // setTestConfigEntry, with no click in between.
        Falco.getService(IAppTest.class).setTestConfigEntry(host, again);
        assertTrue(again.getText().toString().endsWith("(有测试开关)"));
        again.performClick();
        // With a switch already on, a single click opens the page and the ten-tap count is
        // skipped.
        assertNotNull(shadowOf(host).getNextStartedActivity());
        // Flips the Http flag back off, so the persisted switch does not carry into later tests.
        TestUtil.ConfigFlag.Http.switchState();
    }

    // FALCO-27: today's log files are zipped and sent to QQ
    @Test
    public void sendTodaysLog() throws Exception {
        Application app = FalcoBootTestAccess.boot();
        File dir = new File(Environment.getExternalStorageDirectory(), "falco/log");
        dir.mkdirs();
        // The file name is "falco.<yyyy-MM-dd>.log" built from today's date, so it counts as one
        // of today's log files.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try (FileWriter w = new FileWriter(new File(dir, "falco." + today + ".log"))) {
            w.write("line\n");
        }
        // Points the appender's static log path at the test directory, which is also where log.zip
        // is expected to appear.
        com.tencent.falco.log.SDCardRollingFileAppender.LogFilePath = dir.getPath();
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "com.tencent.mobileqq.activity.JumpActivity";
        // Registers an ACTION_SEND target for any MIME type, so the send chooser has an entry;
        // clickOnItem(0) below picks it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), qq);
        TestEnvironmentSwitch page = openPage(app);
        row(page, page.getString(R.string.app_test_setting_get_log)).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(page).getNextStartedActivity();
        // The latest toast text is used as the failure message, so a failed send shows what the
        // page reported.
        assertNotNull(String.valueOf(ShadowToast.getTextOfLatestToast()), sent);
        // The started intent wraps the real send intent in EXTRA_INTENT; that inner intent must be
        // addressed to the registered package.
        Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mobileqq", inner.getPackage());
        assertTrue(new File(dir, "log.zip").length() > 0);
    }

    // FALCO-28: uploading the use-case log answers with the log SDK's result
    @Test
    public void uploadUseCaseLog() {
        Application app = FalcoBootTestAccess.boot();
        IUseCaseLogService useCaseLog = Falco.getService(IUseCaseLogService.class);
        // init is called with an id before the upload.
        useCaseLog.init("10001");
        useCaseLog.upLoadUseCaseLog();
        // The toast is matched by its prefix only, so any detail the upload result adds after it
        // does not matter.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("埋点日志上传失败"));
    }
}
