/*
 * Bootstraps the app process on behalf of the base application-like class and listens for push
 * messages. The constructor records the singleton used by the static getters, and
 * onBaseContextAttached sets the shared app context and main-thread handler. onAppCreate runs only
 * in the main process and wires accounts, config, IM, user login, push, tracking and live state in
 * a fixed order, marking each step on the "appLaunch" launch timer. onAppCreateNoUIThread loads
 * crash reporting, queues warm-up work and starts the X5 web engine. Push messages arrive through
 * onMessage, which dispatches on an integer type and can notify one weakly held follow listener.
 */
package com.ralrotia.eggplant;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.ralrotia.account.AccountManager;
import com.ralrotia.boot.MvpApplicationLike;
import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.boot.launch.LaunchTimer;
import com.ralrotia.boot.rqd.RQDManager;
import com.ralrotia.boot.rqd.UpgradeManager;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.commonutils.MainHandler;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.config.ConfigCenter;
import com.ralrotia.eggplant.common.TconfFetcher;
import com.ralrotia.eggplant.device.BuildInfo;
import com.ralrotia.eggplant.device.DeviceInfoProvider;
import com.ralrotia.eggplant.relation.OtherUserFollowedListener;
import com.ralrotia.eggplant.warmup.WarmUpTask;
import com.ralrotia.eggplant.im.IMConnector;
import com.ralrotia.eggplant.im.IMManager;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.live.LiveManager;
import com.ralrotia.eggplant.thirdCall.ThirdCallRouter;
import com.ralrotia.eggplant.ugc.UgcBadgeStore;
import com.ralrotia.push.PushController;
import com.ralrotia.push.MessageListener;
import com.ralrotia.report.AppEventReporter;
import com.ralrotia.report.AppLifecycleTracker;
import com.ralrotia.report.EventReporter;
import com.ralrotia.report.InstallStateTracker;
import com.ralrotia.report.ReportEventBuilder;
import com.ralrotia.report.ReportEventBuilder.ReportParam;
import com.ralrotia.tracking.EventTracker;
import com.tencent.falco.AppAutoRegisterService;
import com.tencent.falco.AppConfigInitialization;
import com.tencent.imsdk.session.SessionWrapper;
import com.tencent.smtt.sdk.QbSdk;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class ThisApplicationLike extends MvpApplicationLike implements MessageListener {

	public static final String TAG = "ThisApplicationLike";

	/**
	 * Set by the constructor; before that the static getters below return null or throw.
	 */
	private static ThisApplicationLike instance;

	/**
	 * Held weakly so this object does not keep the listener alive; once it is collected, follow
	 * notifications are dropped.
	 */
	private WeakReference<OtherUserFollowedListener> followListenerWeakReference;

	public ThisApplicationLike(
			Application application,
			int flags, boolean token,
			long time, long elapsedTime, Intent intentResult
	) {
		super(application, flags, token, time, elapsedTime, intentResult);
		instance = this;
		EventTracker.getInstance().init();
	}

	public static Application getApplicationInstance() {
		// Throws NullPointerException if called before the constructor has stored instance.
		return instance.getApplication();
	}

	public static ThisApplicationLike getInstance() {
		return instance;
	}

	@Override
	public void onAppCreate() {
		// Ends its own process whenever a debugger is attached at startup.
		if (Debug.isDebuggerConnected()) {
			Process.killProcess(Process.myPid());
		}
		Application application = getApplication();
		// Everything below runs only in the main process; other processes of the app skip this
		// setup.
		if (application != null && SessionWrapper.isMainProcess(application)) {
			LaunchTimer.get("appLaunch").mark("MvpApplicationLike onAppCreate");
			AccountManager.getInstance().setDeviceInfoProvider(new DeviceInfoProvider());
			ConfigCenter.getInstance().addFetcher(new TconfFetcher());
			// 升级管理
			UpgradeManager.getInstance().setLayoutId(R.layout.upgrade_dialog);
			LaunchTimer.get("appLaunch").mark("MvpApplicationLike UpgradeManager setLayoutId");
			// IMManager初始化
			IMManager.init(application, BuildInfo.getBuildId());
			LaunchTimer.get("appLaunch").mark("MvpApplicationLike IMManager init");
			// 拉取用户信息
			UserManager.getInstance().login();
			LaunchTimer.get("appLaunch").mark("MvpApplicationLike load UserInfo");
			// 启动监控机
			AppLifecycleTracker.getInstance().init(application);
			LaunchTimer.get("appLaunch").mark("MvpApplicationLike MvpApplicationMonitor init");
			// GobalState状态初始化
			InstallStateTracker.getInstance().checkInstallState();
			LaunchTimer.get("appLaunch").mark("MvpApplicationLike GobalState");
			// 启动推送
			PushController.getInstance().init(application);
			// Registers this object so that onMessage receives push messages.
			PushController.getInstance().addMessageListener(this);
			IMConnector.getInstance().init(application);
			// A user id of zero means nobody is logged in, so no push account is bound. Any other
			// id, negative ones included, is bound as its decimal string; for example, 12345
			// becomes "12345".
			if (UserManager.getInstance().userId != 0) {
				PushController.getInstance().bindAccount(String.valueOf(UserManager.getInstance().userId));
			}
			// 启动数据统计
			BootConfig.getInstance().addListener(EventTracker.getInstance()::track);
			LaunchTimer.get("appLaunch").mark("MvpApplicationLike beacon init");
			AppContextHolder.setAppContext(application);
			MainHandler.setHandler(new Handler(Looper.getMainLooper()));
			AppEventReporter.getInstance().registerListeners();
			// This check is stricter than the push check above: only positive ids trigger the
			// live-state check, so an id of -1 binds push but skips this.
			if (UserManager.getInstance().userId > 0) {
                LiveManager.getInstance().checkLiveState(-1, null);
            }
			LaunchTimer.get("appLaunch").mark("onAppCreate end");
			EventReporter.report("eng_app_create", null);
			AppLifecycleTracker.getInstance().init(getApplication());

			new AppConfigInitialization().run(application);
			new AppAutoRegisterService().run(application);
		}
	}

	@Override
	public void onAppCreateNoUIThread() {

		getApplication();
		// rqd 初始化
		RQDManager.getInstance().load();

		// Warm-up work is queued on the async pool rather than run inside this callback.
		AsyncTasks.execute(new WarmUpTask());

		initTbs();

		UgcBadgeStore.getInstance();

	}

	public Handler mainThreadHandler() {
		return MainHandler.getHandler();
	}

	private void initTbs() {
		// The settings map must reach QbSdk before initX5Environment below, which starts engine
		// setup and reports back through the callback.
		HashMap<String, Object> map = new HashMap<>();
		map.put("check_tbs_validity", true);
		QbSdk.initTbsSettings(map);
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean arg0) {
				// The log is written only after the shared app context has been set.
				if (AppContextHolder.getAppContext() != null) {
					Logger.debug("app", " onViewInitFinished is " + arg0);
				}
			}

			@Override
			public void onCoreInitFinished() {

			}
		};
		QbSdk.initX5Environment(getApplication(), cb);
	}

	/**
	 * Type 1 refreshes badges for like, follow and postfollow actions. Type 2 hands the uri to
	 * ThirdCallRouter. Type 4 reports a push click. Other types are ignored.
	 */
	@Override
	public void onMessage(Context context, Bundle bundle) {
		// A null bundle is ignored because no type can be read from it.
		if(bundle == null) {
			return;
		}

		// Any exception from parsing or dispatch is logged here and does not propagate to the
		// caller, for example malformed JSON in the custom content.
		try{
			int type = bundle.getInt("KEY_TYPE");
			Logger.info(TAG, "onMessage type: " + type + " info: " + bundle);
			if(type == 1) {
				String content = bundle.getString("KEY_CUSTOM_CONTENT");
				JSONObject contentJson = new JSONObject(content);
				String actionID = contentJson.optString("ActionID");
				Logger.info(TAG, "onMessage type: TYPE_TEXT_MESSAGE content:" + contentJson);
				if("like".equals(actionID)
						|| "follow".equals(actionID)
						||"postfollow".equals(actionID)) {
					// The badge refresh runs on the async pool instead of the calling thread.
					AsyncTasks.execute(()-> UgcBadgeStore.getInstance().refresh());
				}
				// A "follow" action refreshes badges above and also notifies the listener, if one
				// was set and is still reachable.
				OtherUserFollowedListener followListener = followListenerWeakReference != null ? followListenerWeakReference.get() : null;
				if ("follow".equals(actionID) && followListener != null) {
					followListener.onOtherUserFollowed();
				}
			} else if (type == 2) {
				Uri uri = bundle.getParcelable("KEY_URI");
				// Falls back to the application when no context is supplied; the uri may be null
				// and is passed on as is.
				ThirdCallRouter.getInstance().dispatch(context == null ? getApplication() : context, uri);
				Logger.info(TAG, "onMessage uri: " + (uri == null ? "uri = null" : uri.toString()));
			} else if(type == 4) {
				String pushId = bundle.getString("KEY_PUSH_ID");
				// If KEY_PUSH_ID is missing, getString yields null, and that null is passed on as
				// the push_id parameter.
				ReportEventBuilder.getInstance().report("push_click", Arrays.asList(
						new ReportParam("push_id", pushId)
				));
			}
		} catch (Exception e) {
			Logger.info(TAG, "onMessage Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	public void setFollowListener(OtherUserFollowedListener followListener) {
		// Replaces any earlier listener. Passing null stops notifications, because get() then
		// returns null.
		followListenerWeakReference = new WeakReference<>(followListener);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onBaseContextAttached(Context base) {
		super.onBaseContextAttached(base);
		// Sets the shared app context and main-thread handler at base-context attach, ahead of
		// onAppCreate, so code running before it can use them; onAppCreate sets them again.
		AppContextHolder.setAppContext(getApplication());
		MainHandler.setHandler(new Handler(Looper.getMainLooper()));
	}

	@Override
	public int delayTime() {
		// A fixed delay value handed to the base class; onDelayAppCreate below does nothing.
		return 3000;
	}

	@Override
	public void onDelayAppCreate() {

	}
}
