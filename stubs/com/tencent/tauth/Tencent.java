// Stand-in for the QQ Connect open SDK (com.tencent.tauth / com.tencent.connect), which no registry serves:
// here QQ is played by the stand-in and always approves. login and the shares answer the way the
// SDK does when QQ returns: as an activity result (request 11101 login, 10103 share to QQ, 10104 to
// Qzone) handed to the calling activity's onActivityResult, which the app passes to
// onActivityResultData. The openid and token are made from the request (app id, and the time for
// the token); no account is kept.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class Tencent {
    static final int REQUEST_LOGIN = 11101;
    static final int REQUEST_QQ_SHARE = 10103;
    static final int REQUEST_QZONE_SHARE = 10104;
    private static final String KEY_RESPONSE = "key_response";
    /** Ninety days, as QQ grants. */
    private static final long EXPIRES_IN = 7776000;
    private static final Map<String, Tencent> INSTANCES = new HashMap<>();

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    /** One instance per app id. */
    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = INSTANCES.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            INSTANCES.put(appId, tencent);
        }
        return tencent;
    }

    /** QQ is played by this stand-in, so it is always there. */
    public boolean isQQInstalled(Context context) {
        return true;
    }

    /** Starts the approval; 1: the answer comes through onActivityResultData. */
    public int login(Activity activity, String scope, IUiListener listener) {
        String openId = hash("qq-openid:" + token.getAppId()).substring(0, 32).toUpperCase();
        String accessToken = hash("qq-token:" + openId + ":" + System.nanoTime()).substring(0, 32).toUpperCase();
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", accessToken);
            response.put("pay_token", hash("qq-pay:" + accessToken).substring(0, 32).toUpperCase());
            response.put("expires_in", EXPIRES_IN);
            response.put("msg", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        returnToActivity(activity, REQUEST_LOGIN, response);
        return 1;
    }

    public void checkLogin(IUiListener listener) {
        JSONObject response = new JSONObject();
        try {
            response.put("ret", token.isSessionValid() ? 0 : 100016);
            response.put("msg", token.isSessionValid() ? "" : "access token check failed");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(response));
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        returnToActivity(activity, REQUEST_QQ_SHARE, ok());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        returnToActivity(activity, REQUEST_QZONE_SHARE, ok());
    }

    /** Hands an answer of this SDK to listener; false for a request that is not the SDK's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (listener == null) {
            return true;
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (resultCode == Activity.RESULT_CANCELED || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject json = new JSONObject(response);
            int ret = json.optInt("ret", -1);
            if (ret == 0) {
                listener.onComplete(json);
            } else {
                listener.onError(new UiError(ret, json.optString("msg"), response));
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", response));
        }
        return true;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    /** Seconds the token has left. */
    public long getExpiresIn() {
        return token.getExpiresIn();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }

    private static JSONObject ok() {
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** What Android does when QQ finishes: the calling activity gets the result on the main thread. */
    private static void returnToActivity(Activity activity, int requestCode, JSONObject response) {
        Intent data = new Intent();
        data.putExtra(KEY_RESPONSE, response.toString());
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                method.setAccessible(true);
                method.invoke(activity, requestCode, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
