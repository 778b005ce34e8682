/*
 * Hosts the SDK login screen. onCreate starts tencent.login, and the SDK's result comes back
 * through onActivityResult into listener. listener wraps the result in a QQLoginResult and sends
 * it as a local "qq.auth.login" broadcast for QQLogin's receiver. The activity finishes once the
 * result has been handed off, or immediately if LoginManager has no app key or context.
 */
package com.ralrotia.login.QQ;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrotia.login.LoginManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQLoginActivity extends Activity {

    private Tencent tencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The portrait lock is requested on every release except Build.VERSION_CODES.O.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        if(null != LoginManager.getInstance().appKey && null != LoginManager.getInstance().context) {
            tencent = Tencent.createInstance(LoginManager.getInstance().appKey, LoginManager.getInstance().context);
            login();
        }else {
            finish();
        }



    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK parses the result and invokes listener. finish runs afterwards whatever the
        // requestCode is.
        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        finish();
    }



    private void login() {

        int result = tencent.login(this, "all", listener);

        if (result == 0) {

        }

    }

    /**
     * Status values: 0 for complete with the raw response in data, 1 for error with code and
     * detail, 2 for cancel with neither data nor detail.
     */
    private IUiListener listener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            QQLoginResult qqLoginResult = new QQLoginResult();
            qqLoginResult.status = 0;
            qqLoginResult.errorCode = 0;
            qqLoginResult.data = o.toString();
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("qq.broadcast.param", qqLoginResult);
            LocalBroadcastManager.getInstance(QQLoginActivity.this).sendBroadcast(intent);
        }

        @Override
        public void onError(UiError uiError) {
            QQLoginResult qqLoginResult = new QQLoginResult();
            qqLoginResult.status = 1;
            qqLoginResult.errorCode = uiError.errorCode;
            qqLoginResult.data = "";
            qqLoginResult.errorDetail = uiError.errorDetail;
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("qq.broadcast.param", qqLoginResult);
            LocalBroadcastManager.getInstance(QQLoginActivity.this).sendBroadcast(intent);
        }

        @Override
        public void onCancel() {
            QQLoginResult qqLoginResult = new QQLoginResult();
            qqLoginResult.status = 2;
            qqLoginResult.errorCode = 0;
            Intent intent = new Intent("qq.auth.login");
            intent.putExtra("qq.broadcast.param", qqLoginResult);
            LocalBroadcastManager.getInstance(QQLoginActivity.this).sendBroadcast(intent);
        }
    };
}
