/*
 * Registers the device's offline push token with the IM SDK and shows local notifications for
 * incoming one-to-one messages while the app is in the background. Push tokens arrive from
 * PushController through onMessage. Before the IM login they are held in pendingToken and sent
 * once onLoginSucceeded runs. An activity lifecycle callback counts started activities, adding an
 * IM message listener when the last one stops and removing it when one starts again. That listener
 * turns a message into a text summary and a notification that opens a chat deep link.
 */
package com.ralrotia.eggplant.im;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.push.ForegroundTracker;
import com.ralrotia.push.MessageListener;
import com.ralrotia.push.PushController;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMOfflinePushSettings;
import com.tencent.imsdk.TIMOfflinePushToken;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IMEventListener;

import java.util.List;

public class IMPushManager implements MessageListener {

    /**
     * Holds only the most recent token received before login; it is cleared after registering,
     * while pendingTokenType keeps its last value.
     */
    private String pendingToken = null;
    private int pendingTokenType = 0;
    private boolean loggedIn = false;

    public static IMPushManager getInstance() {
        // The holder class is initialized on the first call, so one shared instance is created
        // lazily.
        return InstanceHolder.INSTANCE;
    }

    public void register(Context context) {
        PushController.getInstance().addMessageListener(this);
        String loginUserId = TIMManager.getInstance().getLoginUser();
        // Picks up a login that happened before register; a null or empty user counts as logged
        // out.
        loggedIn = !TextUtils.isEmpty(loginUserId);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new PushLifecycleCallbacks());
    }

    public void onLoginSucceeded() {
        loggedIn = true;
        // Sends a token that arrived before login, then clears it so it is not sent twice.
        if (null != pendingToken) {
            registerOfflinePushToken(pendingToken, pendingTokenType);
            pendingToken = null;
        }
    }

    @Override
    public void onMessage(Context context, Bundle bundle) {
        if (null == bundle) {
            return;
        }

        // type 3 delivers a push token
        int type = bundle.getInt("KEY_TYPE");
        // Other types are ignored. When not logged in, the token and its type are stored instead
        // and replace any earlier pending pair.
        if (type == 3) {
            if (loggedIn) {
                String token = bundle.getString("KEY_TOKEN");
                int tokenType = bundle.getInt("KEY_TOKEN_TYPE");
                registerOfflinePushToken(token, tokenType);
            } else {
                pendingToken = bundle.getString("KEY_TOKEN");
                pendingTokenType = bundle.getInt("KEY_TOKEN_TYPE");
            }
        }
    }

    private String buildMessageSummary(TIMMessage message) {
        StringBuffer sb = new StringBuffer();

        // Each element adds one piece: text adds its content, image, face and custom add a
        // bracketed tag, and any other type adds nothing. A text "hi" followed by an image gives
        // "hi[图片]".
        for (int i = 0; i < message.getElementCount(); ++i) {
            TIMElem elem = message.getElement(i);
            TIMElemType elemType = elem.getType();

            if (elemType == TIMElemType.Image) {
                sb.append("[图片]");
            } else if (elemType == TIMElemType.Face) {
                sb.append("[表情]");
            } else if (elemType == TIMElemType.Text) {
                TIMTextElem textElem = (TIMTextElem) elem;
                sb.append(textElem.getText());
            } else if (elemType == TIMElemType.Custom) {
                sb.append("[自定义]");
            }
        }

        return sb.toString();
    }

    private PendingIntent buildPendingIntent() {
        Intent intent = new Intent();
        intent.setPackage(AppContext.getContext().getPackageName());
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse("dmscheme://com.qz.thirdcall/notify?action=chat"));
        // Request code 0 and flags 0 with an equal intent each time, so Android returns a matching
        // PendingIntent for every notification.
        return PendingIntent.getActivity(AppContext.getContext(), 0, intent, 0);
    }

    private static class InstanceHolder {
        private final static IMPushManager INSTANCE = new IMPushManager();

    }

    class PushLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Number of activities started but not yet stopped; zero means no activity of the app is
         * visible.
         */
        private int startedCount = 0;
        /**
         * True only when the last stop was a configuration change, so the restart that follows
         * skips removing a listener that was never added.
         */
        private boolean inForeground;

        private IMEventListener messageListener = new IMEventListener() {
            @Override
            public void onNewMessages(final List<TIMMessage> list) {
                // At most one notification per batch: the first one-to-one message is shown and
                // the loop stops, while other conversation types are skipped.
                for (final TIMMessage message : list) {
                    if (message.getConversation().getType() == TIMConversationType.C2C) {
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                ForegroundTracker.showNotification(AppContext.getContext(), R.mipmap.ic_launcher, AppContext.getContext().getString(R.string.im_push_title), buildMessageSummary(message), buildPendingIntent());
                            }
                        });
                        break;
                    }
                }
            }
        };

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++startedCount;

            // Example: pressing home stops the only activity (count 1 to 0), which adds the
            // listener, and returning starts it (0 to 1) with inForeground false, which removes
            // it. A rotation stops with isChangingConfigurations true, so nothing is added and the
            // next start removes nothing.
            if (startedCount == 1) {
                if (!inForeground) {
                    TUIKit.removeIMEventListener(messageListener);
                }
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
            --startedCount;
            // When the last started activity stops, background notifications begin, unless it
            // stops for a configuration change and comes straight back.
            if (startedCount == 0 && !activity.isChangingConfigurations()) {
                TUIKit.addIMEventListener(messageListener);
            }

            inForeground = activity.isChangingConfigurations();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    private void registerOfflinePushToken(String token, int type) {
        // Offline push is enabled on every call, even when the type below matches no case.
        final TIMOfflinePushSettings settings = new TIMOfflinePushSettings();
        settings.setEnabled(true); //开启离线推送

        TIMManager.getInstance().setOfflinePushSettings(settings);

        TIMOfflinePushToken tp = null;

        // Types 1 to 5 each map to a fixed numeric id paired with the token; any other type leaves
        // tp null and no token is sent.
        switch (type) {
            case 1:
                tp = new TIMOfflinePushToken(8240L, token);
                break;
            case 2:
                tp = new TIMOfflinePushToken(8241L, token);
                break;
            case 3:
                tp = new TIMOfflinePushToken(8242L, token);
                break;
            case 4:
                tp = new TIMOfflinePushToken(8243L, token);
                break;
            case 5:
                tp = new TIMOfflinePushToken(8729L, token);
                break;
            default:
                break;
        }

        if (tp != null) {
            try {
                // Failures are only logged or printed; nothing retries and the token is not kept
                // as pending.
                TIMManager.getInstance().setOfflinePushToken(tp, new TIMCallBack() {

                    @Override
                    public void onError(int i, String s) {
                        Log.d("IMPushManager", "setOfflinePushToken err code = " + i);
                    }

                    @Override
                    public void onSuccess() {
                        Log.d("IMPushManager", "setOfflinePushToken success");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
