/*
 * Static helpers for phone-code, token, linked-account and OAuth login and for ending a session,
 * each following the same flow: build a protobuf request with the business ID from AccountManager,
 * wrap it in an RpcRequest for a fixed endpoint, attach a TaskObserver, then hand it to
 * RpcManager.submitTask. Every observer pulls the fields it needs from the parsed response on the
 * RPC thread and posts the callback to the UI thread through ThreadUtils.runOnUiThread, checking
 * for a null callback inside that posted lambda. signOut and logout build their requests from the
 * user currently held by UserManager, so a user must be loaded before they are called.
 */
package com.ralrotia.eggplant.session;

import android.util.Log;

import com.common.utils.text.StringUtils;
import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import bellenor.FcgiGw;
import bellenor.FcgiOnboard;
import bellenor.MvpLoginservice;

public class LoginApi {
    private static final String TAG = LoginApi.class.getSimpleName();
    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * methods.
     */
    private LoginApi(){

    }

    /**
     * Asks the server to send a verification code to phoneNo; callback.onSent fires only when the
     * parsed response carries rCode 1, and every other outcome ends in callback.onError.
     */
    public static void sendVcode(final String phoneNo, final VcodeCallback callback){
        FcgiOnboard.FcgiLoginGetVcodeReq.Builder req = FcgiOnboard.FcgiLoginGetVcodeReq.newBuilder();
        req.setBizID(AccountManager.getInstance().getBiz());
        // The bare number gets the fixed "86-" prefix, as in every method here that sends a phone
        // number, so callers pass it without that prefix.
        req.setPhoneNo("86-" + phoneNo);

        RpcRequest request = new RpcRequest("fcgi/onboard/getvcode");
        request.setPbRequest(req.build());
        // The request ID is captured up front so the submit log line and the outcome log lines
        // inside the observer can be matched.
        final String requestId = request.getRequestId();

        Logger.info("getVCode", "send VCode，requestID:" + requestId);

        // The listener is attached before submitTask at the end, so it is already in place when
        // the observer is called.
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                if( response != null ) {
                    FcgiOnboard.FcgiLoginGetVcodeRsp rsp = response.parseResponse(FcgiOnboard.FcgiLoginGetVcodeRsp.getDefaultInstance());
                    if( rsp != null ){
                        Log.e(TAG, rsp.toString());
                        // rCode is read on the RPC thread and captured as a local, so the
                        // UI-thread lambda uses a value that no longer depends on the response
                        // object.
                        int code = rsp.getRCode();
                        ThreadUtils.runOnUiThread(() -> {
                            if (callback != null) {
                                // Only rCode 1 is treated as sent; for example rCode 0 or 2 passes
                                // the server's msg text to onError instead.
                                if (code == 1) {
                                    callback.onSent();
                                    Logger.info("getVCode", "send VCode success!，requestID：" + requestId);
                                } else {
                                    String msg = rsp.getMsg();
                                    callback.onError(msg);
                                    Logger.info("getVCode", "send VCode failed!：" + requestId + " code: " + msg);
                                }
                            }
                        });
                    }
                    else{
                        //解析数据失败
                        ThreadUtils.runOnUiThread(() -> {
                            if (callback != null) {
                                // A response that fails to parse reports an empty message, the
                                // same as a null response below.
                                callback.onError("");
                            }
                        });
                        Logger.info("getVCode", "send VCode failed!：" + requestId + " rsp is null");
                    }
                }
                else{
                    //收到的数据为空
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onError("");
                        }
                    });
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                // With a null error nothing is posted to the callback; the failure is only written
                // to the log line after this block.
                if( error != null ) {
                    Log.e(TAG, error.toString());

                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onError(error.toString());
                        }
                    });
                }
                Logger.info("getVCode", "send VCode failed!" + requestId + "error: " + error);

            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * Verifies a login token and, once the response parses, reports its session fields and phone
     * number through onSuccess without checking any result code in the response.
     */
    public static void verifyLoginToken(final String loginToken, final String operatorName, final LoginTokenCallback callback) {
        FcgiGw.LoginTokenVerifyReq.Builder req = FcgiGw.LoginTokenVerifyReq.newBuilder();
        req.setBIZID(AccountManager.getInstance().getBiz());
        req.setLoginToken(loginToken);
        req.setOperatorName(operatorName);

        RpcRequest request = new RpcRequest("fcgi/onboard/logintokenverify");
        request.setPbRequest(req.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                FcgiGw.LoginTokenVerifyRsp rsp = response.parseResponse(FcgiGw.LoginTokenVerifyRsp.getDefaultInstance());
                if (rsp != null) {
                    String phone = rsp.getPhoneNo();
                    long uid = rsp.getUID();
                    String sKey = rsp.getSKey();
                    String imSig = rsp.getIMSIG();
                    boolean firstLogin = rsp.getFirstLogin();
                    long expireTime = rsp.getExpireTime();
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onSuccess(firstLogin, uid, sKey, imSig, expireTime, phone);
                        }
                    });
                } else {
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            // A response that fails to parse becomes failure code 0 with an empty
                            // message; transport errors instead pass the RpcError's own code and
                            // message.
                            callback.onFailure(0, "");
                        }
                    });
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                ThreadUtils.runOnUiThread(() -> {
                    if (callback != null) {
                        callback.onFailure(error.code, error.message);
                    }
                });
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * Logs in with a phone number and the verification code sent by sendVcode, reporting the
     * session fields from the response or a short error text.
     */
    public static void loginWithVcode(final String phoneNo, final String vCode, final LoginCallback callback){
        FcgiOnboard.FcgiLoginCheckVcodeReq.Builder req = FcgiOnboard.FcgiLoginCheckVcodeReq.newBuilder();
        req.setBizID(AccountManager.getInstance().getBiz());
        req.setPhoneNo("86-" + phoneNo);
        req.setVCode(vCode);
        // This endpoint is shared with loginWithUnion, and the unionLogin flag set to false is
        // what marks this request as a plain code login.
        req.setUnionLogin(false);

        RpcRequest loginRequest = new RpcRequest("fcgi/onboard/login");
        loginRequest.setPbRequest(req.build());
        loginRequest.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                if( response != null ) {
                    FcgiOnboard.FcgiLoginCheckVcodeRsp rsp  = response.parseResponse(FcgiOnboard.FcgiLoginCheckVcodeRsp.getDefaultInstance());
                    if( rsp != null ) {
                        long uid = rsp.getUID();
                        String sKey = rsp.getSKey();
                        String imSig = rsp.getIMSIG();
                        boolean firstLogin = rsp.getFirstLogin();
                        long expireTime = rsp.getExpireTime();
                        Log.e(TAG, "uID:" + uid + " firstLogin:" + firstLogin + "expireTime: " + expireTime);
                        ThreadUtils.runOnUiThread(() -> {
                            // Success is judged by the returned uid and sKey rather than an rCode:
                            // uid 42 with sKey "k" calls onSuccess, while uid 0, or an empty or
                            // null sKey, calls onError with "uId is 0".
                            if( uid > 0 && sKey != null && sKey.length() > 0 ) {
                                if (callback != null) {
                                    // The three OAuth profile arguments are null because a code
                                    // login returns none.
                                    callback.onSuccess(firstLogin, uid, sKey, imSig, expireTime, null, null, null);
                                }
                            }
                            else
                            {
                                if (callback != null) {
                                    callback.onError("uId is 0");
                                }
                            }
                        });
                    } else {
                        ThreadUtils.runOnUiThread(() -> {
                            if (callback != null) {
                                callback.onError("null");
                            }
                        });
                    }
                }
                else {
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onError("null");
                        }
                    });
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                if( error != null ) {
                    Log.e(TAG, error.toString());

                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            // This path passes the server message from the RpcError, while
                            // sendVcode and loginWithOAuth pass error.toString().
                            callback.onError(error.getServerMessage());
                        }
                    });
                }
            }
        });
        RpcManager.submitTask(loginRequest);
    }

    /**
     * Logs in through the same endpoint as loginWithVcode, but also sends the linked account's
     * type, uid and sKey so the server handles it as a union login.
     */
    public static void loginWithUnion(final String phoneNo, int unionType, long unionUid, String unionSKey, String vCode,final LoginCallback callback){
        FcgiOnboard.FcgiLoginCheckVcodeReq.Builder req = FcgiOnboard.FcgiLoginCheckVcodeReq.newBuilder();
        req.setBizID(AccountManager.getInstance().getBiz());
        req.setPhoneNo("86-" + phoneNo);
        req.setVCode(vCode);
        req.setUnionLogin(true);
        req.setUnionType(unionType);
        req.setUnionUID(unionUid);
        req.setUnionSKey(unionSKey);

        RpcRequest request = new RpcRequest("fcgi/onboard/login");
        request.setPbRequest(req.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                // A null response and one that fails to parse are folded into one null check, and
                // both report onError with "null" and return early.
                FcgiOnboard.FcgiLoginCheckVcodeRsp rsp = response != null ? response.parseResponse(FcgiOnboard.FcgiLoginCheckVcodeRsp.getDefaultInstance()) : null;
                if (rsp == null) {
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onError("null");
                        }
                    });
                    return;
                }
                int code = rsp.getRCode();
                // Unlike loginWithVcode, this path checks rCode: only 1 reports the session
                // fields, and any other value forwards the server's msg.
                if( code == 1) {

                    long uid = rsp.getUID();
                    String sKey = rsp.getSKey();
                    String imSig = rsp.getIMSIG();
                    boolean firstLogin = rsp.getFirstLogin();
                    long expireTime = rsp.getExpireTime();
                    Log.e(TAG, "uID:" + uid + " firstLogin:" + firstLogin + "expireTime: " + expireTime);
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onSuccess(firstLogin, uid, sKey, imSig, expireTime, null, null, null);
                        }
                    });
                }
                else
                {
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onError(rsp.getMsg());
                        }
                    });
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                if( error != null ) {
                    Log.e("onTaskFail", error.toString());
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onError(error.getServerMessage());
                        }
                    });
                }
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * Logs in through a third-party OAuth platform and, on a parsed response, reports the session
     * fields along with the platform's open ID, nickname and icon.
     */
    public static void loginWithOAuth(int oauthPlatType, String wxJsCode, String qqOpenId, String qqToken, final LoginCallback callback){
        FcgiOnboard.FcgiLoginOAuthReq.Builder req = FcgiOnboard.FcgiLoginOAuthReq.newBuilder();
        req.setBizID(AccountManager.getInstance().getBiz());
        req.setOAuthPlatType(oauthPlatType);
        // oauthPlatType decides which credentials go into the request: 0 sends only the JS code, 1
        // sends only the QQ open ID and token.
        if( oauthPlatType == 0 ) {
            req.setWXJSCode(wxJsCode);
        }
        else if( oauthPlatType == 1 ){
            req.setQQOpenID(qqOpenId);
            req.setQQToken(qqToken);
        }
        else
        {
            // Any other type leaves both credential fields unset; the assert stops execution only
            // when the JVM runs with assertions enabled, and otherwise the request is still sent.
            assert false:"授权类型错误";
        }

        RpcRequest request = new RpcRequest("fcgi/onboard/oalogin");
        request.setPbRequest(req.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                if( response != null ) {
                    FcgiOnboard.FcgiLoginOAuthRsp rsp  = response.parseResponse(FcgiOnboard.FcgiLoginOAuthRsp.getDefaultInstance());
                    if( rsp != null ) {
                        long uid = rsp.getUID();
                        String sKey = rsp.getSKey();
                        String imSig = rsp.getIMSIG();
                        boolean firstLogin = rsp.getFirstLogin();
                        long expireTime = rsp.getExpireTime();
                        // The open ID is read from the WX field of the response whatever platform
                        // type was requested.
                        String oauthOpenId = rsp.getWXOpenID();
                        String oauthName = rsp.getOAuthNickName();
                        String oauthIcon = rsp.getOAuthIcon();
                        Log.e(TAG, "uID:" + uid + " firstLogin:" + firstLogin + "expireTime: " + expireTime);
                        ThreadUtils.runOnUiThread(() -> {
                            if (callback != null) {
                                callback.onSuccess(firstLogin, uid, sKey, imSig, expireTime, oauthOpenId, oauthName, oauthIcon);
                            }
                        });
                    } else {
                        ThreadUtils.runOnUiThread(() -> {
                            if (callback != null) {
                                callback.onError("null");
                            }
                        });
                    }
                }
                else {
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onError("null");
                        }
                    });
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                if( error != null ) {
                    Log.e(TAG, error.toString());

                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onError(error.toString());
                        }
                    });
                }
            }
        });
        RpcManager.submitTask(request);
    }
	
	/**
	 * Sends the current user's phone number, uid, sKey and IM signature to the sign-out endpoint
	 * and reports whether the server returned rCode 1.
	 */
	public static void signOut(final SignOutCallback cb) {
        // The user is read from UserManager at call time, so the request carries whatever session
        // is held there at that moment.
        UserInfo user = UserManager.getInstance().userInfo;
        MvpLoginservice.SignOutReq.Builder signOutReq = MvpLoginservice.SignOutReq.newBuilder();
        signOutReq.setBizID(AccountManager.getInstance().getBiz());
        // Unlike logout, the phone number is prefixed without an emptiness check, so an empty
        // number is sent as the bare "86-" string.
        signOutReq.setPhoneNo("86-" + user.phoneNumber);
        signOutReq.setUID(user.userId);
        signOutReq.setSKey(user.userKey);
        signOutReq.setIMSIG(user.imSig);

        RpcRequest request = new RpcRequest("fcgi/onboard/signout");
        request.setPbRequest(signOutReq.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                MvpLoginservice.SignOutRsp resp = response.parseResponse(MvpLoginservice.SignOutRsp.getDefaultInstance());
                if (resp != null) {
                    int code = resp.getRCode();
                    ThreadUtils.runOnUiThread(() -> {
                        if (cb != null) {
                            // The boolean is true only for rCode 1, so a parsed but unsuccessful
                            // reply reaches onResult(false) rather than onError.
                            cb.onResult(code == 1);
                        }
                    });
                } else {
                    ThreadUtils.runOnUiThread(() -> {
                        if (cb != null) {
                            cb.onError("");
                        }
                    });
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                Log.e(TAG, error.toString());
                ThreadUtils.runOnUiThread(() -> {
                    if (cb != null) {
                        cb.onError(error.toString());
                    }
                });
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * Sends the current user's session to the logout endpoint, adding the phone number only when
     * one is stored and an open ID chosen by the user's login type.
     */
    public static void logout(final LogoutCallback cb) {
        UserInfo user = UserManager.getInstance().userInfo;
        MvpLoginservice.LogoutReq.Builder logoutReq = MvpLoginservice.LogoutReq.newBuilder();
        logoutReq.setBizID(AccountManager.getInstance().getBiz());
        // An empty stored number is sent as an empty string rather than a bare "86-" prefix.
        if(StringUtils.isEmpty(user.phoneNumber)){
            logoutReq.setPhoneNo("");
        }
        else {
            logoutReq.setPhoneNo("86-" + user.phoneNumber);
        }
        logoutReq.setUID(user.userId);
        logoutReq.setSKey(user.userKey);
        logoutReq.setIMSIG(user.imSig);
        if(!StringUtils.isEmpty(user.openId)){
            // loginType 1 fills the QQ open ID and 2 fills the WX open ID, and any other type
            // sends neither; these values are separate from loginWithOAuth's oauthPlatType, where
            // 0 is WX and 1 is QQ.
            if(user.loginType == 1){
                logoutReq.setQQOpenID(user.openId);
            }
            else if(user.loginType == 2){
                logoutReq.setWXOpenID(user.openId);
            }
        }


        RpcRequest request = new RpcRequest("fcgi/onboard/logout");
        request.setPbRequest(logoutReq.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                MvpLoginservice.LogoutRsp resp = response.parseResponse(MvpLoginservice.LogoutRsp.getDefaultInstance());
                if (resp != null) {
                    int code = resp.getRCode();
                    ThreadUtils.runOnUiThread(() -> {
                        if (cb != null) {
                            // As with signOut, onResult carries whether rCode was 1, and onError
                            // is kept for responses that fail to parse or for transport errors.
                            cb.onResult(code == 1);
                        }
                    });
                } else {
                    ThreadUtils.runOnUiThread(() -> {
                        if (cb != null) {
                            cb.onError("");
                        }
                    });
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                Log.e(TAG, error.toString());
                ThreadUtils.runOnUiThread(() -> {
                    if (cb != null) {
                        cb.onError(error.toString());
                    }
                });
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * Receives the sign-out outcome on the UI thread: onResult for any parsed reply, and onError
     * with an empty string on a parse failure or error text on a transport failure.
     */
    public interface SignOutCallback {
        void onResult(boolean success);
        void onError(String error);
    }

    /**
     * Same contract as SignOutCallback, used by logout.
     */
    public interface LogoutCallback {
        void onResult(boolean success);
        void onError(String error);
    }

    /**
     * onSent fires only for rCode 1, while onError gets the server message, an empty string, or
     * error text.
     */
    public interface VcodeCallback{
        void onSent();
        void onError(String error);
    }

    /**
     * Shared by the code, union and OAuth logins; only loginWithOAuth fills the last three
     * arguments, and the others pass null.
     */
    public interface LoginCallback{
        void onSuccess(boolean firstLogin, long uid, String sKey, String imSig, long expireTime, String oauthOpenId, String oauthName, String oauthIcon);
        void onError(String error);
    }

    /**
     * Used only by verifyLoginToken, where errorCode is 0 when the response fails to parse and
     * otherwise comes from the RpcError.
     */
    public interface LoginTokenCallback {
        void onSuccess(boolean firstLogin, long uid, String sKey, String imSig, long expireTime, String phoneNo);
        void onFailure(int errorCode, String errorMessage);
    }
}
