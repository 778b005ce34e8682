/*
 * Receives XG push SDK callbacks, most of which only log their own name. Text messages are
 * forwarded to PushController's listeners, and notification displays go to PushNotifier. It logs
 * under the same tag as PushController.
 */
package com.ralrotia.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

/**
 * 信鸽推送接收器
 *
 */
public class XGMessageReceiver extends XGPushBaseReceiver {
    private static final String TAG = "PushManager";

    // 注册结果回调
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        // The result is ignored here; PushController's registration callback reports the vendor
        // token.
        Log.i(TAG, "onRegisterResult");
    }

    // 注销结果回调
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        Log.i(TAG, "onUnregisterResult");
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        Log.i(TAG, "onSetTagResult");
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        Log.i(TAG, "onDeleteTagResult");
    }

    @Override
    public void onSetAccountResult(Context context, int errorCode, String accountName) {
        Log.i(TAG, "onSetAccountResult");
    }

    @Override
    public void onDeleteAccountResult(Context context, int errorCode, String accountName) {
        Log.i(TAG, "onDeleteAccountResult");
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        Log.i(TAG, "onTextMessage");
        Bundle data = new Bundle();
        // KEY_TYPE 1 marks a text message, apart from type 3 used for tokens.
        data.putInt("KEY_TYPE", 1);
        // Without custom content the Bundle carries only its type.
        if (message.getCustomContent() != null) {
            data.putString("KEY_CUSTOM_CONTENT", message.getCustomContent());
        }
        // Listeners get a null Context through this call even though one is available here.
        PushController.getInstance().dispatchMessage(data);
    }

    @Override
    public void onNotificationClickedResult(Context context, XGPushClickedResult message) {
        // Notification clicks are only logged and reach no listener.
        Log.i(TAG, "onNotificationClickedResult");
    }

    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
        Log.i(TAG, "onNotificationShowedResult");
        // Only the context is passed on; the shown-notification details are not used.
        PushNotifier.getInstance().notifyShowed(context);
    }


}
