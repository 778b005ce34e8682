/*
 * Sets up the IM SDK and UI kit in the app's main process and offers static login and login-state
 * checks. init builds the kit configs, sends SDK logging to an IMLog folder on external storage,
 * and starts TUIKit. It then installs a user config whose listeners log connection and refresh
 * events and answer a forced logout or expired credentials with a dialog. login forwards to the
 * SDK and, on success, informs the push manager before the caller.
 */
package com.ralrotia.eggplant.im;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.session.UserManager;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.session.SessionWrapper;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;

import java.io.File;
import java.util.List;

public class IMManager {

    public static void init(Context context, int sdkAppId) {
        // Other processes of the app return here, so the SDK and its listeners are set up only in
        // the main process.
        if (!SessionWrapper.isMainProcess(context)) {
            return;
        }

        TUIKitConfigProvider configProvider = new TUIKitConfigProvider();

        TUIKitConfigs tuiKitConfigs = configProvider.buildConfigs();

        // The path joins the external storage root, the app dir name and IMLog with
        // File.separator.
        String sdkLogPath = Environment.getExternalStorageDirectory().getPath() + File.separator + AppContext.getAppDirName() + File.separator + "IMLog";

        tuiKitConfigs.setSdkConfig(new TIMSdkConfig(sdkAppId)
                .enableLogPrint(true)
                .setLogLevel(4)
                .setLogPath(sdkLogPath));
        TUIKit.init(context, sdkAppId, tuiKitConfigs);

        final TIMUserConfig userConfig = new TIMUserConfig();
        // Being kicked by another device and an expired signature both end in the same dialog, and
        // confirming it logs the user out with reason IM.
        userConfig.setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline() {
                Logger.log("IMManager", "被其他终端踢下线");
                showKickedDialog("其他设备登录了该账号");
            }

            @Override
            public void onUserSigExpired() {
                Logger.log("IMManager", "登录过期，重新登录");
                showKickedDialog("账号票据过期，请重新登录");
            }
        });

        userConfig.setConnectionListener(new TIMConnListener() {
            @Override
            public void onConnected() {
                Logger.log("IMManager", "onConnected");
            }

            @Override
            public void onDisconnected(int code, String desc) {
                Logger.log("IMManager", "onDisconnected");
            }

            @Override
            public void onWifiNeedAuth(String s) {
                Logger.log("IMManager", "wifi环境下，需要权限");
            }
        });

        userConfig.setRefreshListener(new TIMRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log("IMManager", "onRefresh");
            }

            @Override
            public void onRefreshConversation(List<TIMConversation> list) {
                Logger.log("IMManager", "onRefreshConversation, conversation size: " + list.size());
            }
        });

        userConfig.enableReadReceipt(true);

        // The user config is applied after TUIKit.init; the listeners above take effect through
        // this call.
        TIMManager.getInstance().setUserConfig(userConfig);
    }

    private static void showKickedDialog(String content) {
        // With no top activity, no dialog is shown and no logout happens; cancelling the dialog
        // also leaves the session as it is.
        Activity topActivity = AppContext.getTopActivity();
        if (null != topActivity) {
            (new ConfirmDialog(topActivity, content, null, "确定")).show(new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    UserManager.getInstance().logout(UserManager.LogoutReason.IM);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    public static boolean isLoggedIn() {
        // Counts as logged in whenever the SDK reports a non-null login user.
        return (null != TIMManager.getInstance().getLoginUser());
    }

    public static void login(String id, String sig, TIMCallBack callback) {
        // The result is reported through the callback; a success first hands the push token that
        // waited for the login to IM.
        TIMManager.getInstance().login(id, sig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                // callback is used without a null check, so callers must pass one.
                callback.onError(code, desc);
            }

            @Override
            public void onSuccess() {
                IMPushManager.getInstance().onLoginSucceeded();
                callback.onSuccess();
            }
        });
    }
}
