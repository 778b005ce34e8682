// Stand-in for the QQ Connect open SDK (com.tencent.tauth / com.tencent.connect), which no registry serves:
// the QQ profile of the session. QQ's profile store is not here: a valid session answers with a
// nickname made from the openid and no gender or picture; an invalid one is refused.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (token == null || !token.isSessionValid()) {
            main.post(() -> listener.onError(new UiError(100016, "access token check failed", null)));
            return;
        }
        JSONObject profile = new JSONObject();
        try {
            String openId = token.getOpenId();
            profile.put("ret", 0);
            profile.put("msg", "");
            profile.put("nickname", "QQ" + openId.substring(Math.max(0, openId.length() - 6)));
            profile.put("gender", "");
            profile.put("figureurl_qq_2", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> listener.onComplete(profile));
    }
}
