/*
 * Sets up push through the XG SDK with vendor channels enabled, passes vendor tokens and incoming
 * messages to registered listeners, and tracks when the app enters the foreground. Only the first
 * init call has any effect. It registers push and adds activity lifecycle callbacks on the
 * Application that count started activities. Every Bundle passed to dispatchMessage, which
 * XGMessageReceiver also calls for text messages, reaches each listener added through
 * addMessageListener. Binding and unbinding an account go straight to XGPushManager.
 */
package com.ralrotia.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.report.ReportSender;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 推送接入
 *
 */
public class PushController {
    private static final String TAG = "PushManager";
    /**
     * Set by the first init call and used for the vendor token lookups and foreground events.
     */
    private Context context;
    /**
     * Guards init so repeated calls keep the first context and register nothing twice.
     */
    private boolean initialized;

    /**
     * Number of activities currently between onStart and onStop across the app.
     */
    private int startedActivityCount = 0;
    /**
     * True when the most recently stopped activity stopped for a configuration change.
     */
    private boolean changingConfigurations;

    /**
     * Every method that reads or changes the list synchronizes on it.
     */
    private final ArrayList<MessageListener> messageListeners = new ArrayList<MessageListener>();

    private PushController() {

    }

    public static PushController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        if (initialized) {
            return;
        }

        this.context = context;
        initialized = true;
        XGPushConfig.setMiPushAppId(this.context, "YOUR_MIPUSH_APP_ID");
        XGPushConfig.setMiPushAppKey(this.context, "YOUR_MIPUSH_APP_KEY");
        XGPushConfig.setMzPushAppId(this.context, "YOUR_MZPUSH_APP_ID");
        XGPushConfig.setMzPushAppKey(this.context, "YOUR_MZPUSH_APP_KEY");
        XGPushConfig.setOppoPushAppId(this.context, "YOUR_OPPOPUSH_APP_ID");
        XGPushConfig.setOppoPushAppKey(this.context, "YOUR_OPPOPUSH_APP_KEY");
        // Lets XG route through the vendor channels configured above.
        XGPushConfig.enableOtherPush(this.context, true);

        XGPushManager.registerPush(this.context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Logger.info(TAG, "注册成功，xg token：" + data.toString());
                Bundle tokenData = new Bundle();
                // KEY_TYPE 3 marks a token Bundle; XGMessageReceiver uses 1 for text messages.
                tokenData.putInt("KEY_TYPE", 3);
                // Vendor ids are tried in the order Xiaomi, Meizu, vivo, OPPO, and the first
                // non-empty one is kept with its type code 1, 3, 5 or 4. For example, no Xiaomi id
                // but a Meizu id gives type 3, and the vivo and OPPO lookups are skipped.
                String token = MiPushClient.getRegId(context);
                int type = 1;//小米推送
                if (TextUtils.isEmpty(token)) { //魅族
                    token = com.meizu.cloud.pushsdk.PushManager.getPushId(context);
                    type = 3;
                }

                if (TextUtils.isEmpty(token)) {//vivo
                    token = PushClient.getInstance(context).getRegId();
                    type = 5;
                }
                if (TextUtils.isEmpty(token)) {//oppo
                    token = com.coloros.mcssdk.PushManager.getInstance().getRegisterID();
                    type = 4;
                }

                // With no vendor token nothing is dispatched, even though XG registration itself
                // succeeded.
                if (!TextUtils.isEmpty(token)) {
                    tokenData.putString("KEY_TOKEN", token);
                    tokenData.putInt("KEY_TOKEN_TYPE", type);
                    dispatchMessage(tokenData);
                }
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Logger.error(TAG, "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                // Only the error code is reported; msg goes to the log alone.
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("errCode", errCode + "");
                ReportSender.send("push_register_fail", paramMap);
            }
        });

        ((Application) this.context.getApplicationContext())
                .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        ++startedActivityCount;
                        // A foreground event fires when the count reaches 1, unless the last stop
                        // was a configuration change. For example, if an activity stops for
                        // rotation the count drops to 0 with the flag set, its new instance brings
                        // the count back to 1, and nothing fires.
                        if (startedActivityCount == 1 && !changingConfigurations) {
                            //当程序第一个界面start的时候
                            ForegroundTracker.start(context);
                            PushNotifier.getInstance().onForeground(context);

                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        --startedActivityCount;
                        // Recorded on every stop, so only the latest stopped activity decides how
                        // the next count of 1 is read.
                        changingConfigurations = activity.isChangingConfigurations();
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }

    /**
     * 绑定账号
     */
    public void bindAccount(final String uid) {
        // Results are only logged and, on failure, reported with the error code; the caller is not
        // told.
        XGIOperateCallback callback = new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Logger.info(TAG, "绑定成功，错误码：" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Logger.error(TAG, "绑定失败，错误码：" + errCode + ",错误信息：" + msg);
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("errCode", errCode + "");
                ReportSender.send("push_bind_fail", paramMap);
            }
        };

        // Uses the context XGPushManager returns rather than the one stored by init.
        XGPushManager.bindAccount(XGPushManager.getContext(), uid, callback);
    }

    /**
     * 解绑账号
     */
    public void unbindAccount(String uid) {
        // No callback is passed, so this method neither logs nor reports the result.
        XGPushManager.delAccount(XGPushManager.getContext(), uid);
    }

    /**
     * 添加消息监听器
     */
    public void addMessageListener(MessageListener listener) {
        synchronized (messageListeners) {
            // A listener already present by equals is skipped, so each gets every message once.
            if (!messageListeners.contains(listener)) {
                messageListeners.add(listener);
            }
        }
    }

    /**
     * 分发消息
     */
    public void dispatchMessage(Bundle data) {
        synchronized (messageListeners) {
            // Listeners run in the order added while the lock is held, so addMessageListener on
            // another thread waits until the loop ends.
            for (MessageListener listener : messageListeners) {
                // Listeners always get a null Context on this path.
                listener.onMessage(null, data);
            }
        }
    }

    /**
     * 带Context分发消息
     */
    public void dispatchMessageWithContext(Context context, Bundle data) {
        synchronized (messageListeners) {
            for (MessageListener listener : messageListeners) {
                listener.onMessage(context, data);
            }
        }
    }

    /**
     * The holder class loads only on the first getInstance call, which creates the instance once.
     */
    private static class InstanceHolder {
        private static final PushController INSTANCE = new PushController();
    }

}
