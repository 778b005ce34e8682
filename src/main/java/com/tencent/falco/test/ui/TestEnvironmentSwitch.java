/*
 * Provides a hidden test-settings screen. init wires an entry view so that a click opens the
 * screen at once when any test flag is set, or otherwise only after a quick burst of clicks. The
 * screen builds its rows through SettingPageLogic. Each toggle row flips a TestUtil.ConfigFlag,
 * sets mIsChanged and redraws the page from each flag's check(). Once mIsChanged is true, leaving
 * by back or commit asks for confirmation and then ends the process. The log row zips one day's
 * log files and shares the archive; other rows clear the web cache or upload use-case logs through
 * optional services on theInterface.
 */
package com.tencent.falco.test.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.component.appx.utils.activityinterface.InterfaceActivity;
import com.tencent.component.appx.utils.activityinterface.InterfaceActivityHelper;
import com.tencent.falco.base.ILogService;
import com.tencent.falco.components_shared_lib.TestUtil;
import com.tencent.falco.test.FalcoAppTestService;
import com.tencent.falco.test.R;
import com.tencent.falco.widget.dialog.SimpleDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 沙箱设置
 */
public final class TestEnvironmentSwitch extends InterfaceActivity<TestParam> {
    private static final Logger mLogger = LoggerFactory.getLogger(TestEnvironmentSwitch.class);

    /**
     * Created in initViews and used by every row callback to add rows and to redraw them after a
     * flag changes.
     */
    private SettingPageLogic mSettingPageLogic;
    /**
     * Set by each row that alters a flag or the cache. onBackPressed and the commit row check it
     * to choose between closing normally and showing the confirm-and-exit dialog.
     */
    private Boolean mIsChanged = false; // 用户有没有修改开关
    /**
     * Read buffer of 2048 bytes, used by recursionZip for each chunk it copies into the archive.
     */
    private static final int BUFF_SIZE = 1024 * 2;

    /**
     * Tags passed from the row callbacks to the private onClick dispatcher. The DebugLog row
     * toggles its flag inline and has no constant here.
     */
    private enum ItemType {
        switch2Test,
        switch2Fastest,
        switch2Http,
        switch2ForbidOfflineWeb,
        switch2SendBox,
        cleanCache,
        getLog,
        uploadUseCaseLog,
        commit, ;
    }

    public static void startInterfaceActivity(@NonNull Application app, @NonNull Context context, TestParam testParam) {
        InterfaceActivityHelper.startInterfaceActivity(app, context, null, TestEnvironmentSwitch.class, testParam);
    }

    /**
     * 初始化方法 内部实现连续点击进入以及是否有测试标志位的判断
     */
    public static void init(final Application app, final Context activity, View entryView, final TestParam testParam) {
        // The label gets a marker only at setup time, so flags changed later are not reflected in
        // this text.
        if (entryView instanceof TextView) {
            TextView textView = (TextView) entryView;
            if (TestUtil.ConfigFlag.hasAnyTestFlag()) {
                textView.setText(textView.getText() + "(有测试开关)");
            }
        }

        entryView.setOnClickListener(new View.OnClickListener() {
            // State kept per listener: the number of clicks counted in the current window, and the
            // nanoTime at which that window started.
            int clickCount = 0;
            long nanoTime = 0;

            @Override
            public void onClick(View v) {
                // With any test flag already on, a single click opens the screen and the counter
                // is not used.
                if (TestUtil.ConfigFlag.hasAnyTestFlag()) {
                    TestEnvironmentSwitch.startInterfaceActivity(app, activity, testParam);
                } else {
                    long theNanoTime = System.nanoTime();
                    long elapsedNanoSeconds = theNanoTime - nanoTime;
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("onClick elapsedNanoSeconds={}", elapsedNanoSeconds);
                    }
                    // A click more than three seconds after the window start opens a new window
                    // and resets the count. Example: click one at t=0 resets the window, then
                    // clicks two to eleven within three seconds raise the count to 1 through 10,
                    // so click eleven opens the screen.
                    if (elapsedNanoSeconds > 3000000000L) {
                        nanoTime = theNanoTime;
                        clickCount = 0;
                    } else {
                        clickCount++;
                        // The check is >=, so every further click inside the same window opens the
                        // screen again.
                        if (clickCount >= 10) {
                            TestEnvironmentSwitch.startInterfaceActivity(app, activity, testParam);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Once something has changed, back shows the confirmation dialog instead of closing.
        // Choosing cancel leaves the activity open.
        if (mIsChanged) {
            cancelActivity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_environment_switch);

        // 初始化控件
        initViews();
    }

    private void initViews() {
        setTitle("设置" + FalcoAppTestService.falcoContext.getAppEnvironment().getAppVersionName());
        setTitleColor(Color.BLACK);

        // init needs the container view, so it must run after setContentView in onCreate and
        // before any addItem call.
        mSettingPageLogic = new SettingPageLogic();
        mSettingPageLogic.init(this, (ViewGroup) findViewById(R.id.app_test_setting_view));

        // The optional fragment class is created reflectively. Any failure in creating or adding
        // it is only logged, and the built-in rows are still added.
        if (FalcoAppTestService.customFragment != null) {
            try {
                Fragment fragment = FalcoAppTestService.customFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.app_custom_view, fragment).commit();
            } catch (Exception e) {
                mLogger.error("fragment init error,{}", e);
            }
        }

        // Selector rows take a second callback whose return value decides the shown state. Here it
        // always reads the flag itself, so redrawing after a toggle shows the new value.
        mSettingPageLogic.addItem(TestUtil.ConfigFlag.Test.description(), SettingPageLogic.SettingItemType.selector, new SettingItemView.OnClick() {
            @Override
            public void onClick() throws IOException {
                TestEnvironmentSwitch.this.onClick(ItemType.switch2Test);
            }
        }, new SettingItemView.SetSelected() {
            @Override
            public boolean setSelected() {
                return TestUtil.ConfigFlag.Test.check();
            }
        });

        mSettingPageLogic.addItem(TestUtil.ConfigFlag.WebViewUrlFastest.description(), SettingPageLogic.SettingItemType.selector, new SettingItemView.OnClick() {
            @Override
            public void onClick() throws IOException {
                TestEnvironmentSwitch.this.onClick(ItemType.switch2Fastest);
            }
        }, new SettingItemView.SetSelected() {
            @Override
            public boolean setSelected() {
                return TestUtil.ConfigFlag.WebViewUrlFastest.check();
            }
        });

        mSettingPageLogic.addItem(TestUtil.ConfigFlag.Http.description(), SettingPageLogic.SettingItemType.selector, new SettingItemView.OnClick() {
            @Override
            public void onClick() throws IOException {
                TestEnvironmentSwitch.this.onClick(ItemType.switch2Http);
            }
        }, new SettingItemView.SetSelected() {
            @Override
            public boolean setSelected() {
                return TestUtil.ConfigFlag.Http.check();
            }
        });

        mSettingPageLogic.addItem(TestUtil.ConfigFlag.ForbidOfflineWeb.description(), SettingPageLogic.SettingItemType.selector,
                new SettingItemView.OnClick() {
                    @Override
                    public void onClick() throws IOException {
                        TestEnvironmentSwitch.this.onClick(ItemType.switch2ForbidOfflineWeb);
                    }
                },
                new SettingItemView.SetSelected() {
                    @Override
                    public boolean setSelected() {
                        return TestUtil.ConfigFlag.ForbidOfflineWeb.check();
                    }
                });

        mSettingPageLogic.addItem(TestUtil.ConfigFlag.Pay.description(), SettingPageLogic.SettingItemType.selector, new SettingItemView.OnClick() {
            @Override
            public void onClick() throws IOException {
                TestEnvironmentSwitch.this.onClick(ItemType.switch2SendBox);
            }
        }, new SettingItemView.SetSelected() {
            @Override
            public boolean setSelected() {
                return TestUtil.ConfigFlag.Pay.check();
            }
        });

        mSettingPageLogic.addItem(TestUtil.ConfigFlag.DebugLog.description(), SettingPageLogic.SettingItemType.selector, new SettingItemView.OnClick() {
            @Override
            public void onClick() throws IOException {
                // Handled inline rather than through the dispatcher, but it follows the same
                // steps: mark the change, flip the flag, redraw.
                mIsChanged = true;
                TestUtil.ConfigFlag.DebugLog.switchState();
                mSettingPageLogic.updatePage();
            }
        }, new SettingItemView.SetSelected() {
            @Override
            public boolean setSelected() {
                return TestUtil.ConfigFlag.DebugLog.check();
            }
        });

        // The cache row appears only when both services exist, because clearing uses the webview
        // service and the activity manager.
        if (theInterface.webviewService != null && theInterface.appActivityManager != null) {
            mSettingPageLogic.addItem("清理web缓存", SettingPageLogic.SettingItemType.arrowBottom, new SettingItemView.OnClick() {
                @Override
                public void onClick() throws IOException {
                    TestEnvironmentSwitch.this.onClick(ItemType.cleanCache);
                }
            });
        }

        mSettingPageLogic.addItem(getResources().getString(R.string.app_test_setting_get_log), SettingPageLogic.SettingItemType.centerPink, new SettingItemView.OnClick() {
            @Override
            public void onClick() throws IOException {
                TestEnvironmentSwitch.this.onClick(ItemType.getLog);
            }
        });

        // The upload row is shown only when the service is present. uploadUseCaseLog checks for
        // null again anyway.
        if (theInterface.useCaseLogService != null) {
            mSettingPageLogic.addItem(getResources().getString(R.string.app_test_setting_upload_usecaselog), SettingPageLogic.SettingItemType.centerPink, new SettingItemView.OnClick() {
                @Override
                public void onClick() throws IOException {
                    TestEnvironmentSwitch.this.onClick(ItemType.uploadUseCaseLog);
                }
            });
        }

        mSettingPageLogic.addItem(getResources().getString(R.string.app_test_setting_commit), SettingPageLogic.SettingItemType.centerPink, new SettingItemView.OnClick() {
            @Override
            public void onClick() throws IOException {
                TestEnvironmentSwitch.this.onClick(ItemType.commit);
            }
        });
    }

    /**
     * Central dispatcher for the rows. Each toggle case marks the change, flips one flag and then
     * calls updatePage so the selectors re-read their state.
     */
    private void onClick(ItemType type) throws IOException {
        switch (type) {
            case commit:
                if (mIsChanged) {
                    cancelActivity();
                } else {
                    // With nothing changed, this reaches super.onBackPressed, because the override
                    // only diverts when mIsChanged is true.
                    onBackPressed();
                }
                break;
            case getLog:
                getLog();
                break;
            case cleanCache:
                mIsChanged = true;
                // clearWebViewCache ends the process with System.exit.
                clearWebViewCache();
                Toast.makeText(this, "缓存已清除", Toast.LENGTH_LONG).show();
                break;
            case switch2Test:
                mIsChanged = true;
                switch2Test();
                mSettingPageLogic.updatePage();
                break;
            case switch2Fastest:
                mIsChanged = true;
                switch2Fastest();
                mSettingPageLogic.updatePage();
                break;
            case switch2SendBox:
                mIsChanged = true;
                switch2SendBox();
                mSettingPageLogic.updatePage();
                break;
            case switch2Http:
                mIsChanged = true;
                switch2Http();
                mSettingPageLogic.updatePage();
                break;
            case switch2ForbidOfflineWeb:
                mIsChanged = true;
                switch2ForbidOfflineWeb();
                mSettingPageLogic.updatePage();
                break;
            case uploadUseCaseLog:
                uploadUseCaseLog();
                break;
            default:
                break;
        }
    }

    /**
     * Each of these helpers flips exactly one flag. Selector redraws are left to the caller.
     */
    private void switch2Test() throws IOException {
        TestUtil.ConfigFlag.Test.switchState();
    }

    private void switch2SendBox() throws IOException {
        TestUtil.ConfigFlag.Pay.switchState();
    }

    private void switch2Fastest() throws IOException {
        TestUtil.ConfigFlag.WebViewUrlFastest.switchState();
    }

    private void switch2Http() throws IOException {
        TestUtil.ConfigFlag.Http.switchState();
    }

    private void switch2ForbidOfflineWeb() throws IOException {
        TestUtil.ConfigFlag.ForbidOfflineWeb.switchState();
    }


    /**
     * The left button only dismisses the dialog. The right button finishes all activities when the
     * manager is available, and always terminates the process with status 0.
     */
    private void cancelActivity() {
        // 弹出对话框提示是否关闭app以保存设置
        new SimpleDialog.Builder().setMessage("确定修改以上设置并重启app吗？")
                .dissmissWhenClickButton(true).setLeftButtonText("取消")
                .setRightButtonText("确定")
                .setRightButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (theInterface.appActivityManager != null) {
                            theInterface.appActivityManager.finishAllActivity();
                        }
                        System.exit(0); // 重启app以保存开关状态
                    }
                }).show(TestEnvironmentSwitch.this, "SimpleDialog");
    }


    private void getLog() {
        // The position of the chosen item is passed as getLogPath's argument: 0 for the first
        // entry, 1 for the second, 2 for the third.
        final String[] items = new String[]{"今天", "昨天", "前天"};
        final ILogService logService = FalcoAppTestService.falcoContext.getLogService();
        AlertDialog.Builder listDialog = new AlertDialog.Builder(TestEnvironmentSwitch.this);
        listDialog.setTitle("选择要发送的log");
        listDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File[] files = logService.getLogPath(which);
                // An empty result shows a toast and sends nothing. sendLog relies on this check
                // because getLogUri reads files[0].
                if (files.length > 0) {
                    sendLog(files);
                } else {
                    Toast.makeText(TestEnvironmentSwitch.this, "没有这一天的log", Toast.LENGTH_SHORT).show();
                }
            }
        });
        AlertDialog dialog = listDialog.create();
        // Any dismissal, whether from picking an item or cancelling, finishes this activity. When
        // a share is started, its chooser is launched first from the item click.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Builds the archive before looking for a target. A null URI means zipping failed or the URI
     * could not be built.
     */
    private void sendLog(File[] files) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        Uri uri = getLogUri(files);
        if (uri == null) {
            Toast.makeText(TestEnvironmentSwitch.this, "压缩失败", Toast.LENGTH_SHORT).show();
            return;
        }
        PackageManager manager = getPackageManager();
        // If no activity accepts a generic send at all, the method returns without any message.
        List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        if (!apps.isEmpty()) {
            boolean hasQQLabel = false;
            for (ResolveInfo app : apps) {
                // The first activity whose package or class name, lowercased, contains the fixed
                // package fragment is chosen. The stream is attached and the intent is pinned to
                // that package, so the chooser offers only that target.
                if (app.activityInfo.packageName.toLowerCase().contains("tencent.mobileqq")
                        || app.activityInfo.name.toLowerCase().contains("tencent.mobileqq")) {
                    hasQQLabel = true;
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setPackage(app.activityInfo.packageName);
                    break;
                }
            }
            if (!hasQQLabel) {
                Toast.makeText(TestEnvironmentSwitch.this, "没有安装QQ", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(Intent.createChooser(intent, "Select"));
        }
    }

    private Uri getLogUri(File[] files) {
        Uri uri = null;
        // The archive is written as log.zip in the directory of the first file. For example, files
        // under /x/logs give /x/logs/log.zip, which replaces any earlier archive there.
        String zipFileName = files[0].getParentFile().getAbsolutePath() + File.separator + "log.zip";
        if (!zipFiles(files, zipFileName)) {
            return null;
        }

        File zipFile = new File(zipFileName);

        try {
            // From API 24 a content URI is built, and the authority must match a FileProvider
            // declared in the manifest. Any exception leaves the URI null, which sendLog reports
            // as a compression failure.
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(this, "com.tencent.falco.log.provider", zipFile);
            } else {
                uri = Uri.fromFile(zipFile);
            }
        } catch (Exception e) {
            mLogger.error("", e);
        }
        return uri;
    }

    /**
     * clear web view cache
     */
    private void clearWebViewCache() {
        mLogger.info("clearWebViewCache");

        // Activities are finished before the cache is cleared, and the process exits afterwards
        // even when the webview service is absent.
        if (theInterface.appActivityManager != null) {
            theInterface.appActivityManager.finishAllActivity();
        }
        if (theInterface.webviewService != null) {
            theInterface.webviewService.clearCache();
        }

        System.exit(0);
    }

    private void uploadUseCaseLog() {
        mLogger.info("uploadUseCaseLog");

        if (theInterface.useCaseLogService != null) {
            theInterface.useCaseLogService.upLoadUseCaseLog();
        }
    }

    /**
     * 压缩文件
     */
    private static boolean zipFiles(File[] fs, String zipFilePath) {
        // A null array throws before the try block, so the caller gets an exception rather than
        // false. Null or missing elements are skipped instead.
        if (fs == null) throw new NullPointerException("fs == null");
        boolean flag = true;
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
            for (File f :
                    fs) {
                if (f != null && f.exists()) {
                    if (f.isDirectory()) {
                        // A top-level directory keeps its own name as a prefix inside the archive.
                        // A top-level file is stored at the archive root.
                        recursionZip(zos, f, f.getName() + File.separator);
                    } else {
                        recursionZip(zos, f, "");
                    }
                }
            }
            zos.flush();
        } catch (Exception err) {
            // Any failure while writing, including one raised by recursionZip, makes the method
            // return false. sendLog then reports it as a compression failure.
            flag = false;
            err.printStackTrace();
            mLogger.error("zip file failed err: {}", err);
        } finally {
            if (zos != null) {
                try {
                    // closeEntry finishes the last open entry before the stream is closed. Errors
                    // here are only printed and do not change the result.
                    zos.closeEntry();
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    private static void recursionZip(ZipOutputStream zipOutputSteam, File file, String baseDir) throws Exception {
        // Directories get no entry of their own, only their files do, so an empty directory leaves
        // nothing in the archive. Example: inside top-level dir logs, file a/b.txt is stored as
        // logs/a/b.txt.
        if (file.isDirectory()) {
            //如果是文件夹的话递归
            File fileList[] = file.listFiles();
            for (File f :
                    fileList) {
                if (f != null)
                    if (f.isDirectory()) {
                        recursionZip(zipOutputSteam, f, baseDir + f.getName() + File.separator);
                    } else {
                        recursionZip(zipOutputSteam, f, baseDir);
                    }
            }
        } else {
            byte[] buf = new byte[BUFF_SIZE];
            InputStream input = new BufferedInputStream(new FileInputStream(file));
            try {
                // Opening a new entry on a ZipOutputStream closes the previous one, so entries
                // need no explicit close between files.
                zipOutputSteam.putNextEntry(new ZipEntry(baseDir + file.getName()));
                int len;
                while ((len = input.read(buf)) != -1) {
                    zipOutputSteam.write(buf, 0, len);
                }
            } finally {
                // The input is closed even if writing fails. The exception still propagates up to
                // zipFiles.
                input.close();
            }
        }
    }
}
