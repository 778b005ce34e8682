/*
 * The application entry point. In the main process it sets up accounts, crash reporting, IM, push,
 * reporting and configuration services in a fixed order, then starts the X5 web SDK after a short
 * delay. It also serves as the push MessageListener, routing each incoming bundle either to a
 * weakly held follow listener or to ThirdCallRouter. getInstance returns the instance stored
 * during onAppCreate, so it is null in other processes or before that call.
 */
package com.ralrotia.eggplant;

import com.tencent.falco.AppAutoRegisterService;
import com.tencent.falco.AppConfigInitialization;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;

import com.ralrotia.tracking.EventTracker;
import com.ralrotia.account.AccountManager;
import com.ralrotia.boot.MvpApplication;
import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.boot.rqd.CrashReportManager;
import com.ralrotia.boot.rqd.RQDManager;
import com.ralrotia.config.ConfigCenter;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.commonutils.MainThread;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.im.IMConnector;
import com.ralrotia.eggplant.im.IMManager;
import com.ralrotia.eggplant.im.IMPushManager;
import com.ralrotia.eggplant.device.BuildInfo;
import com.ralrotia.eggplant.device.DeviceInfoProvider;
import com.ralrotia.eggplant.common.TconfFetcher;
import com.ralrotia.eggplant.relation.OtherUserFollowedListener;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.thirdCall.ThirdCallRouter;
import com.ralrotia.push.MessageListener;
import com.ralrotia.push.PushController;
import com.ralrotia.report.AppEventReporter;
import com.ralrotia.report.AppLifecycleTracker;
import com.ralrotia.report.InstallStateTracker;
import com.ralrotia.report.TRpcReporter;
import com.tencent.imsdk.session.SessionWrapper;
import com.tencent.smtt.sdk.QbSdk;

import java.lang.ref.WeakReference;

public class ThisApplication extends MvpApplication implements MessageListener {
    private static ThisApplication instance;
    private WeakReference<OtherUserFollowedListener> followListener;

    public static ThisApplication getInstance() {
        return instance;
    }

    public Handler mainThreadHandler() {
        return MainThread.getHandler();
    }

    @Override
    public void onAppCreate() {
        // Terminate the process when a debugger is attached
        if (Debug.isDebuggerConnected()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // Processes other than the main one stop here, so none of the services below are set up in
        // them and instance stays null.
        if (!SessionWrapper.isMainProcess(this.getApplicationContext())) {
            return;
        }
        instance = this;
        AccountManager.getInstance().setDeviceInfoProvider(new DeviceInfoProvider());
        CrashReportManager.getInstance().init(R.layout.upgrade_dialog);
        RQDManager.getInstance().load();
        IMManager.init(this, BuildInfo.getBuildId());
        UserManager.getInstance().login();
        AppLifecycleTracker.getInstance().init(this);
        InstallStateTracker.getInstance().checkInstallState();
        AppEventReporter.getInstance().registerListeners();
        TRpcReporter.register();
        new AppConfigInitialization().run(this);
        new AppAutoRegisterService().run(this);
        PushController.getInstance().init(this);
        PushController.getInstance().addMessageListener(this);
        IMPushManager.getInstance().register(this);
        IMConnector.getInstance().init(this);
        // The push account is bound only when UserManager already holds a non-zero userId at this
        // point. With 0 the device stays unbound.
        if(UserManager.getInstance().userId != 0) {
            PushController.getInstance().bindAccount(String.valueOf(UserManager.getInstance().userId));
        }
        ConfigCenter.getInstance().addFetcher(new TconfFetcher());
        initTracking();
        // X5 setup is posted through ThreadUtils with a delay of 3 instead of running inline, so
        // it runs outside this startup sequence.
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                startX5Init();
            }
        },3);

    }

    private void startX5Init() {
        initX5Sdk();
    }

    private void initX5Sdk() {
        // Both callbacks only observe completion: the view-init result is logged and core init is
        // ignored.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5) {
                Logger.info("app", " onViewInitFinished is " + isX5);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };
        QbSdk.initX5Environment(getApplicationContext(), cb);

    }

    private void initTracking() {
        EventTracker.getInstance().init();
        // Every value BootConfig passes to its listeners is forwarded to EventTracker.track as an
        // event id.
        BootConfig.getInstance().addListener(value -> reportEvent(value));

    }

    private static void reportEvent(String eid) {
        EventTracker.getInstance().track(eid);
    }

    @Override
    public void onMessage(Context context, Bundle bundle) {
        if (bundle != null) {
            // getInt returns 0 when KEY_TYPE is absent, so such bundles match neither branch and
            // are dropped.
            int type = bundle.getInt("KEY_TYPE");
            if (type == 1) {
                String customContent = bundle.getString("KEY_CUSTOM_CONTENT");
                if (customContent != null && customContent.equals("follow")) {
                    // The listener is held weakly, so once it has been garbage-collected the
                    // follow notice is skipped without any sign.
                    OtherUserFollowedListener listener = followListener != null ? followListener.get() : null;
                    if (listener != null) {
                        listener.onOtherUserFollowed();
                    }
                }
            } else if (type == 2) {
                Uri uri = bundle.getParcelable("KEY_URI");
                // A null context falls back to the application itself, so the router always
                // receives a context.
                ThirdCallRouter.getInstance().dispatch(context == null ? this : context, uri);
            }
        }
    }

    public void setFollowListener(OtherUserFollowedListener listener) {
        // Each call replaces the previous listener. The WeakReference keeps the application from
        // holding the listener alive, so callers must keep their own strong reference to it.
        followListener = new WeakReference<OtherUserFollowedListener>(listener);
    }
}
