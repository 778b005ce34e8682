/*
 * Receives WeChat callback intents, on creation and on each new intent, and lets the WeChat SDK
 * dispatch them to onReq or onResp. A request just closes the screen. A response is rebroadcast
 * inside the app as a login code or a share result, then the screen closes. Every incoming
 * intent's extras are also rebroadcast under ACTION_WX_ONRESULT and passed to LoginManager's
 * WeChat login when one exists.
 */
package com.ralrotia.login.weixin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralrotia.login.LoginManager;
import com.tencent.falco.base.IShareService;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryBaseActivity extends Activity implements IWXAPIEventHandler {
    private static final String logTag = WXEntryBaseActivity.class.getSimpleName();

    /**
     * Action of the broadcast that carries a copy of the raw WeChat intent extras.
     */
    public static final String ACTION_WX_ONRESULT = "ACTION_WX_ONRESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The portrait lock is skipped on API level 26 only. It is set before super.onCreate.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        handleWxIntent(this, getIntent());
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Exceptions from changing orientation are printed rather than allowed to stop onCreate.
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleWxIntent(this, intent);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(logTag, baseReq.toString());
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Any response closes this screen; the result also reaches the app through handleWxIntent.
        // A login answer goes on to the framework's WxLogin, a share answer to its WeChat share.
        Intent answer = baseResp instanceof SendAuth.Resp
                ? new Intent("falco.login.wx.code").putExtra("code", ((SendAuth.Resp) baseResp).code).putExtra("msg", baseResp.errStr)
                : new Intent(IShareService.ShareConstant.ACTION_WEIXIN_CALLBACK).putExtra(IShareService.ShareConstant.EXTRA_WEIXIN_RESULT, baseResp.errCode);
        // setPackage keeps the broadcast to receivers in this app. errCode is added to both kinds
        // of answer.
        sendBroadcast(answer.putExtra("errCode", baseResp.errCode).setPackage(getPackageName()));
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void handleWxIntent(IWXAPIEventHandler handler, Intent intent) {
        try {
            // Uses the app id held by LoginManager, with signature checking turned off.
            IWXAPI api = WXAPIFactory.createWXAPI(this, LoginManager.getInstance().appId, false);

            // Dispatch runs through onReq or onResp on the given handler, either of which finishes
            // the activity. The steps below still run afterwards.
            api.handleIntent(intent, handler);

            //分享结果保存在intent里
            sendResultBroadcast(intent);
            // When no WeChat login was started in this process this is null.
            if (LoginManager.getInstance().getWxLogin() != null) {
                LoginManager.getInstance().getWxLogin().handleIntent(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendResultBroadcast(Intent intent) {
        Intent it = new Intent(ACTION_WX_ONRESULT);
        it.setPackage(getPackageName());
        // Copies every extra of the WeChat intent, so receivers can read the SDK's own fields.
        it.putExtras(intent);
        sendBroadcast(it);
    }
}
