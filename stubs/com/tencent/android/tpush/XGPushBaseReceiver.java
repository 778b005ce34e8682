// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves:
// the app's receiver of the push service's broadcasts. The broadcast's action names the event
// (com.tencent.android.xg.vip.action.PUSH_MESSAGE, ...); its extras carry custom_content and the
// error code.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    public static final String ACTION_REGISTER = "com.tencent.android.xg.vip.action.REGISTER";
    public static final String ACTION_CLICKED = "com.tencent.android.xg.vip.action.CLICKED";
    public static final String ACTION_SHOWED = "com.tencent.android.xg.vip.action.SHOWED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        int errorCode = intent.getIntExtra("errCode", 0);
        // Only these four actions reach a callback, and results are handed over empty; the XG SDK
        // also calls the unregister, tag and account callbacks, and its results carry fields such
        // as the token or the notification's title and content.
        switch (action) {
            case ACTION_PUSH_MESSAGE:
                XGPushTextMessage message = new XGPushTextMessage();
                message.customContent = intent.getStringExtra("custom_content");
                onTextMessage(context, message);
                break;
            case ACTION_REGISTER:
                onRegisterResult(context, errorCode, new XGPushRegisterResult());
                break;
            case ACTION_CLICKED:
                onNotificationClickedResult(context, new XGPushClickedResult());
                break;
            case ACTION_SHOWED:
                onNotificationShowedResult(context, new XGPushShowedResult());
                break;
            default:
                break;
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onSetAccountResult(Context context, int errorCode, String accountName);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String accountName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult message);
}
