/*
 * Collects app-level analytics: the launch source and cold or warm start on each return to the
 * foreground, time spent before going to the background, permission prompt and result events,
 * install and update events, and device parameters that are set once when the singleton is built.
 * Lifecycle and permission callbacks come from AppLifecycleTracker and PermissionUtil through
 * registerListeners, and most events go out through EventReporter to ReportSender. The fields
 * fromBackground, foregroundTime, openSource and pendingPermissions are shared by those callbacks.
 * A push, share or deeplink call stores an open source that the next foreground event reports, and
 * going to the background clears it.
 */
package com.ralrotia.report;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.ralrotia.account.AccountManager;
import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.PermissionUtil;
import com.ralrotia.commonutils.app.PackageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用事件的上报统计
 */
public class AppEventReporter {
    private static AppEventReporter instance;

    private String installedAppsMask = ""; // 编码为数字，如"1010012001"
    private boolean fromBackground = false; // 是否来自后台切换到前台
    private long foregroundTime = 0; // 最近一次切换到前台的时间
    private List<String> pendingPermissions = new ArrayList<String>(); // 已弹出授权提示、等待结果的权限


    /**
     * Creation and the device-info report happen together under the class lock, so
     * reportDeviceInfo runs once, on the first call, and later calls return the same object.
     */
    public static AppEventReporter getInstance() {
        synchronized (AppEventReporter.class) {
            if (instance == null) {
                instance = new AppEventReporter();
                instance.reportDeviceInfo(); // 设备信息
            }
            return instance;
        }
    }

    /**
     * 获取竞品安装的标志
     * @return 竞品安装标志
     */
    public String getInstalledAppsMask() {
        // The computed string is never empty, since an empty package list gives "0". After the
        // first call the cached value is returned even if installed apps change later.
        if (TextUtils.isEmpty(installedAppsMask)) { // 只计算一遍
            Context ctx = AppContext.getContext();
            List<String> pkgs = AccountManager.getInstance().getConfig().getPackageNameList();
            // Each listed package adds one decimal digit, 1 if installed and 0 if not, in list
            // order. For packages A, B and C with only B and C installed, the value goes 0, then
            // 1, then 11, so the mask is "11" because leading zeros do not show in the number.
            int maskValue = 0;
            for (int i = 0, count = pkgs.size(); i < count; i++) {
                String pkg = pkgs.get(i);
                // An empty package name counts as not installed, without querying the package
                // manager.
                boolean installed = (!TextUtils.isEmpty(pkg) ? PackageUtil.isAppInstalled(ctx, pkg) : false);
                maskValue = maskValue * 10 + (installed?1:0);
            }
            installedAppsMask = "" + maskValue;
        }

        return installedAppsMask;
    }

    /**
     * 注册各个应用事件侦听器
     */
    public void registerListeners() {
        // AppLifecycleTracker.init must already have run, because the listener list this adds to
        // is created there.
        AppLifecycleTracker.getInstance().addListener(new AppLifecycleTracker.AppStateListener() {
            @Override
            public void onAppForeground() {
                // App切换到前台时打点
                String fromwhere = (fromBackground ? "continue" : "organic");
                String detail = "";
                if (openSource != null) {
                    fromwhere = openSource.source;
                    detail = openSource.detail;
                }

                boolean coldLaunch = (fromBackground ? false : true);
                List<EventReporter.EventParam> paramList = Arrays.asList(
                    new EventReporter.EventParam("open_from_action", fromwhere),
                    new EventReporter.EventParam("is_cold_start", coldLaunch ? "1" : "0"),
                    new EventReporter.EventParam("open_from_action_detail", detail)
                );
                EventReporter.getInstance().reportEvent("app_open", paramList);

                // The flag is reset after the report so it describes only this transition, and
                // foregroundTime marks the start of the span that onAppBackground measures.
                fromBackground = false;
                foregroundTime = System.currentTimeMillis();
            }

            @Override
            public void onAppBackground() {
                // App被切到后台时打点
                fromBackground = true;
                // The flag and source are reset before the page check, so they take effect even
                // when no page is tracked and nothing is reported.
                openSource = null;

                PageTracker.PageInfo pageInfo = PageTracker.getInstance().getCurrentPage();
                if (pageInfo == null) return; // 页面信息不存在不作上报

                long now = System.currentTimeMillis();
                // This is the time since the latest foreground event: a foreground at 1000 ms and
                // a background at 61000 ms give duration "60000".
                long duration = now - foregroundTime;
                List<EventReporter.EventParam> paramList = Arrays.asList(
                    new EventReporter.EventParam("current_page", pageInfo.name),
                    new EventReporter.EventParam("duration", "" + duration)
                );
                EventReporter.getInstance().reportEvent("app_background", paramList);
            }

            @Override
            public void onNoActivities() {}
        });

        PermissionUtil.setListener(new PermissionUtil.PermissionListener() {
            @Override
            public void onRequest(String permission) {
                // Only the permissions listed below map to a prompt event; any other permission
                // leaves event empty, so nothing is recorded or reported.
                String event = "";
                switch (permission) {
                    case Manifest.permission.READ_PHONE_STATE:
                        event = "phone_permission_prompt";
                        break;

                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        event = "location_permission_prompt";
                        break;

                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        event = "storage_permission_prompt";
                        break;

                    case Manifest.permission.RECORD_AUDIO:
                        event = "microphone_permission_prompt";
                        break;

                    case Manifest.permission.CAMERA:
                        event = "camera_permission_prompt";
                        break;

                    case Manifest.permission.READ_CONTACTS:
                        event = "contacts_permission_prompt";
                        break;

                    case "android.permission.BLUETOOTH":
                    case "android.permission.BLUETOOTH_ADMIN":
                        event = "bluttooth_permission_prompt";
                        break;
                }

                Context ctx = AppContext.getContext();
                // A permission that is already granted is neither reported nor remembered, so
                // onPermissionResult ignores its later result.
                if (!TextUtils.isEmpty(event) && ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                    // The list can hold the same permission more than once if it is requested
                    // again before a result arrives; each result removes one entry.
                    pendingPermissions.add(permission);
                    List<EventReporter.EventParam> paramList = Arrays.asList(
                            new EventReporter.EventParam("trigger",  "activation")
                    );
                    EventReporter.getInstance().reportEvent(event, paramList);
                }
            }

            @Override
            public void onPermissionResult(String permission, boolean granted) {
                // Only results for prompts recorded by onRequest are reported.
                if (!pendingPermissions.contains(permission)) {
                    return; // 如果是直接启动就已经授权的权限，就不上报了
                }
                pendingPermissions.remove(permission);

                String evt = "";
                switch (permission) {
                    case Manifest.permission.READ_PHONE_STATE:
                        evt = (granted ? "phone_permission_grant" : "phone_permission_deny");
                        break;

                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        evt = (granted ? "location_permission_grant" : "location_permission_deny");
                        break;

                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        evt = (granted ? "storage_permission_grant" : "storage_permission_deny");
                        break;

                    case Manifest.permission.RECORD_AUDIO:
                        evt = (granted ? "microphone_permission_grant" : "microphone_permission_deny");
                        break;

                    case Manifest.permission.CAMERA:
                        evt = (granted ? "camera_permission_grant" : "camera_permission_deny");
                        break;

                    case Manifest.permission.READ_CONTACTS:
                        evt = (granted ? "contacts_permission_grant" : "contacts_permission_deny");
                        break;

                    case "android.permission.BLUETOOTH":
                    case "android.permission.BLUETOOTH_ADMIN":
                        evt = (granted ? "bluethhoth_permission_grant" : "bluethhoth_permission_deny");
                        break;
                }

                if (TextUtils.isEmpty(evt)) return;

                List<EventReporter.EventParam> paramList = Arrays.asList(
                        new EventReporter.EventParam("trigger",  "activation")
                );
                EventReporter.getInstance().reportEvent(evt, paramList);
            }
        });
    }

    /**
     * 应用更新时的上报
     * @param oldver    更新前版本号
     * @param newver    更新后版本号
     */
    public void reportAppUpdate(String oldver, String newver) {
        // If either version is missing, no update event is sent; otherwise the map goes directly
        // through ReportSender rather than EventReporter.
        if (Strings.isNullOrEmpty(oldver) || Strings.isNullOrEmpty(newver)) return;

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("old_version", oldver);
        paramMap.put("update_version", newver);
        ReportSender.send("app_update", paramMap);
    }

    /**
     * 应用安装时的上报
     * @param installType	安装方式
     */
    public void reportInstall(InstallStateTracker.InstallType installType) {
        // NewInstall falls to the default branch and keeps "install", while NormalStart returns
        // without reporting, so only a changed install state produces an app_install event.
        String action = "install";
        switch (installType) {
            case ReInstall: // 重装
                action = "reinstall";
                break;
            case NormalStart: // 正常打开
                return;
            case UpdateVersion:
                action = "update";
                break;
            default:
                break;
        }
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("action", action);

        List<EventReporter.EventParam> paramList = Arrays.asList(
                new EventReporter.EventParam("action",  action)
        );
        EventReporter.getInstance().reportEvent("app_install", paramList);
    }

    /**
     * 上报设备信息：设备唯一id、竞品应用安装情况
     */
    private void reportDeviceInfo() {
        // This runs once, from getInstance, and hands the mask and UUID to BootConfig as common
        // parameters rather than sending them as an event.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("competitor_apps", getInstalledAppsMask());
        paramMap.put("UUID", AccountManager.getInstance().getUuid());
        BootConfig.getInstance().setCommonParams(paramMap);
    }

    /**
     * 来自推送的上报
     * @param pushId	推送id
     */
    public void reportPush(String pushId) {
        // The source is only stored. The next onAppForeground reports it, and onAppBackground
        // discards it if the app goes to the background first.
        setOpenSource("push", pushId);
    }

    /**
     * 来自分享的上报
     * @param shareId	分享id
     */
    public void reportShare(String shareId) {
        // Stored the same way as a push source, for the next foreground event.
        setOpenSource("share", shareId);
    }

    /**
     * 来自deeplink的上报
     * @param deeplinkUrl	deeplink的url
     */
    public void reportDeeplink(String deeplinkUrl) {
        setOpenSource("deeplink", deeplinkUrl);
    }

    /**
     * 设置打开来源
     * @param source source
     * @param detail detail
     */
    public void setOpenSource(String source, String detail) {
        openSource = new OpenSource();
        openSource.source = source;
        // A null detail becomes "", because EventReporter drops params whose value is null, which
        // would remove open_from_action_detail from app_open.
        openSource.detail = (detail != null ? detail : "");
    }

    /**
     * Null means no pending source. setOpenSource writes it, onAppForeground reads it and
     * onAppBackground clears it.
     */
    private OpenSource openSource = null;
    private class OpenSource {
        private String source; // 打开来源
        private String detail; // 打开来源详情
    }
}
