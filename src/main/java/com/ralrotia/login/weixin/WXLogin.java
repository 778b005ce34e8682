package com.ralrotia.login.weixin;

import android.content.Intent;

import com.ralrotia.login.LoginCallback;
import com.ralrotia.login.LoginInfo;
import com.ralrotia.login.LoginManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * doLogin asks the WeChat app for an auth code; WeChat answers by opening WXEntryActivity, whose
 * intent reaches handleIntent. The code goes to the callback in LoginInfo.code. A cancel is
 * reported as code 2, like QQ's cancel status; other failures pass WeChat's error code.
 */
public class WXLogin {

    private IWXAPI api;
    private LoginCallback callback;

    public void init() {
        api = WXAPIFactory.createWXAPI(LoginManager.getInstance().context, LoginManager.getInstance().appId, false);
        api.registerApp(LoginManager.getInstance().appId);
    }

    /**
     * Only the latest callback is kept.
     */
    public void doLogin(LoginCallback callback) {
        this.callback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        api.sendReq(req);
    }

    /**
     * Share results arrive here too; only auth responses reach the callback.
     */
    public void handleIntent(Intent intent) {
        api.handleIntent(intent, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
            }

            @Override
            public void onResp(BaseResp resp) {
                if (!(resp instanceof SendAuth.Resp) || callback == null) {
                    return;
                }
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    LoginInfo info = new LoginInfo();
                    info.code = ((SendAuth.Resp) resp).code;
                    callback.onSuccess(info);
                } else {
                    callback.onFailure(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? 2 : resp.errCode, resp.errStr);
                }
            }
        });
    }
}
