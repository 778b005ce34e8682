/*
 * Wraps three wallet calls to the fcgi/qzassets RPC endpoints (withdraw, balance query, profit
 * query), each building a protobuf request from the session's current UserInfo and reporting the
 * result through its own callback interface. withdraw hands its observer to
 * RpcManager.submitTaskWithListener, while queryBalance and queryProfit attach a listener to the
 * task and then call RpcManager.submitTask, posting each outcome through
 * ThreadUtils.runOnUiThread. No state is kept between calls; UserManager's userInfo is read afresh
 * each time. Any callback argument may be null, and every path checks it before calling it.
 */
package com.ralrotia.eggplant.Pay;

import android.util.Log;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import bellenor.FcgiQzAssets;

public class WalletService {


    /**
     * Unlike queryBalance, callbacks here are not posted to the UI thread. Error codes: -1 means
     * there is no user info, -2 means the server returned a non-zero retCode or an unparsable
     * answer, and any other code comes from the RpcError.
     */
    public static void withdraw(WithdrawCallback callback) {
        UserInfo userInfo = UserManager.getInstance().userInfo;
        if (userInfo == null) {
            if (callback != null) {
                callback.onError(-1, "info error");
            }
            return;
        }

        FcgiQzAssets.OpenWithDrawReq.Builder req = FcgiQzAssets.OpenWithDrawReq.newBuilder();
        req.setUID(userInfo.userId);

        // The business id comes from AccountManager rather than from UserInfo and is sent
        // alongside the user id.
        req.setBIZID(AccountManager.getInstance().getBiz());

        RpcRequest task = new RpcRequest<>("fcgi/qzassets/openwithdraw");
        task.setPbRequest(req.build());
        RpcManager.submitTaskWithListener(task, new TaskObserver<FcgiQzAssets.OpenWithDrawRsp>() {
            @Override
            public void onResponse(RpcRequest<FcgiQzAssets.OpenWithDrawRsp> rpcRequest, RpcResponse<FcgiQzAssets.OpenWithDrawRsp> response) {
                FcgiQzAssets.OpenWithDrawRsp rsp = response.parseResponse(FcgiQzAssets.OpenWithDrawRsp.getDefaultInstance());
                // A response that fails to parse is given retCode -1, so it takes the same branch
                // as a server error. For example, retCode 7 and an unparsable body both end in
                // onError(-2, "retcode error"), and the server's own code is not passed on.
                int retCode = rsp == null ? -1 : rsp.getRetCode();
                if (retCode == 0) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(-2, "retcode error");
                    }
                }
            }

            @Override
            public void onError(RpcRequest<FcgiQzAssets.OpenWithDrawRsp> rpcRequest, RpcError rpcError) {
                if (callback != null) {
                    // Transport failures keep the RpcError's numeric code and server message, so
                    // callers can tell them apart from the -1 and -2 codes above.
                    callback.onError(rpcError.code, rpcError.getServerMessage());
                }
            }
        });
    }

    /**
     * 查询余额
     */
    public static void queryBalance(BalanceCallback callback) {
        UserInfo userInfo = UserManager.getInstance().userInfo;
        FcgiQzAssets.QZQueryBalanceReq.AssetsUser.Builder user = FcgiQzAssets.QZQueryBalanceReq.AssetsUser.newBuilder();
        // queryProfit builds this user block the same way, with the same account type and
        // credentials.
        user.setAccountType(3);
        // The numeric user id is sent as its decimal text, so userId 42 becomes OpenID "42", with
        // userKey as the OpenKey.
        user.setOpenID(String.valueOf(userInfo.userId));
        user.setOpenKey(userInfo.userKey);

        FcgiQzAssets.QZQueryBalanceReq.Builder req = FcgiQzAssets.QZQueryBalanceReq.newBuilder();
        req.setUser(user.build());

        RpcRequest task = new RpcRequest<>("fcgi/qzassets/querybalance");
        task.setPbRequest(req.build());
        // The listener is attached to the task here and the task is submitted only at the end of
        // the method, after setup is complete.
        task.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest task, RpcResponse rpcResponse) {
                // A missing response and an unparsable one both reach the callback as
                // onError("null"), through notifyFailure and notifyEmpty.
                if (rpcResponse == null) {
                    ThreadUtils.runOnUiThread(() -> notifyFailure(callback));
                    return;
                }

                FcgiQzAssets.QZQueryBalanceRsp rsp = (FcgiQzAssets.QZQueryBalanceRsp) rpcResponse.parseResponse(FcgiQzAssets.QZQueryBalanceRsp.getDefaultInstance());
                if (rsp == null) {
                    ThreadUtils.runOnUiThread(() -> notifyEmpty(callback));
                    return;
                }

                // Every successful response is logged in full at error level.
                Log.e("WalletService", rsp.toString());
                // The balance is read on the RPC thread and captured in a local, so the UI-thread
                // lambda only passes an int.
                int balance = rsp.getBalance();
                ThreadUtils.runOnUiThread(() -> notifyBalance(callback, balance));
            }

            private void notifyBalance(BalanceCallback callback, int balance) {
                if (callback != null) {
                    callback.onBalance(balance);
                }
            }

            private void notifyEmpty(BalanceCallback callback) {
                if (callback != null) {
                    callback.onError("null");
                }
            }

            private void notifyFailure(BalanceCallback callback) {
                if (callback != null) {
                    callback.onError("null");
                }
            }

            @Override
            public void onError(RpcRequest task, RpcError rpcError) {
                // A null error is dropped silently, so the callback is never called for that
                // request.
                if (rpcError == null) {
                    return;
                }

                Log.e("WalletService", rpcError.toString());
                ThreadUtils.runOnUiThread(() -> notifyError(callback, rpcError));
            }

            private void notifyError(BalanceCallback callback, RpcError rpcError) {
                if (callback != null) {
                    // Unlike withdraw, the caller gets only the RpcError's toString text, not a
                    // separate code.
                    callback.onError(rpcError.toString());
                }
            }
        });
        RpcManager.submitTask(task);
    }

    /**
     * 查询收益. Like queryBalance, the answer is posted to the UI thread; an RPC error gives its
     * text.
     */
    public static void queryProfit(ProfitCallback callback) {
        UserInfo userInfo = UserManager.getInstance().userInfo;
        // The profit request reuses the AssetsUser type nested in the balance request message.
        FcgiQzAssets.QZQueryBalanceReq.AssetsUser.Builder user = FcgiQzAssets.QZQueryBalanceReq.AssetsUser.newBuilder();
        user.setAccountType(3);
        user.setOpenID(String.valueOf(userInfo.userId));
        user.setOpenKey(userInfo.userKey);

        RpcRequest task = new RpcRequest<>("fcgi/qzassets/queryprofit");
        // setUser takes the builder directly; the user block is built together with the outer
        // request.
        task.setPbRequest(FcgiQzAssets.QZQueryProfitReq.newBuilder().setUser(user).build());
        task.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest task, RpcResponse rpcResponse) {
                // A null response and an unparsable one both end in onError("null"), posted to the
                // UI thread.
                FcgiQzAssets.QZQueryProfitRsp rsp = rpcResponse == null ? null : rpcResponse.parseResponse(FcgiQzAssets.QZQueryProfitRsp.getDefaultInstance());
                if (rsp != null && callback != null) {
                    ThreadUtils.runOnUiThread(() -> callback.onProfit(rsp.getProfit()));
                } else if (callback != null) {
                    ThreadUtils.runOnUiThread(() -> callback.onError("null"));
                }
            }

            @Override
            public void onError(RpcRequest task, RpcError rpcError) {
                if (callback != null) {
                    ThreadUtils.runOnUiThread(() -> callback.onError(rpcError.toString()));
                }
            }
        });
        RpcManager.submitTask(task);
    }

    /**
     * Receives queryProfit's outcome; every call to it is posted to the UI thread.
     */
    public interface ProfitCallback {
        void onProfit(int profit);

        void onError(String msg);
    }

    /**
     * Receives withdraw's outcome; onError's code is -1, -2 or an RpcError code.
     */
    public interface WithdrawCallback {
        void onSuccess();

        void onError(int code, String msg);
    }

    /**
     * Receives queryBalance's outcome; onError gets "null" or an RpcError's text.
     */
    public interface BalanceCallback {
        void onBalance(int balance);

        void onError(String msg);
    }

}
