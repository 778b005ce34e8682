/*
 * Four calls share send and differ only in the service path. send builds a SuperviseReq with the
 * account's biz id and the user id, registers a TaskObserver and submits the request to
 * RpcManager. The reply is parsed on the thread that delivers it and then handed to the callback
 * through ThreadUtils.runOnUiThread.
 */
package com.ralrotia.eggplant.debug;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.List;

import bellenor.FcgiGmSupervise;

/**
 * The GM supervisor list on the server (fcgi/gmsupervise/*). Every call sends the user's id and
 * hears back the whole list after the change; callbacks run on the UI thread.
 */
public class SuperviseApi {

    public interface SuperviseCallback {
        void onSuccess(List<Long> users);

        void onError(int errorCode, String message);
    }

    public static void query(long userId, SuperviseCallback callback) {
        send("fcgi/gmsupervise/query", userId, callback);
    }

    public static void enable(long userId, SuperviseCallback callback) {
        send("fcgi/gmsupervise/enable", userId, callback);
    }

    public static void disable(long userId, SuperviseCallback callback) {
        send("fcgi/gmsupervise/disable", userId, callback);
    }

    public static void clear(long userId, SuperviseCallback callback) {
        send("fcgi/gmsupervise/clear", userId, callback);
    }

    private static void send(String service, long userId, SuperviseCallback callback) {
        RpcRequest request = new RpcRequest(service);
        // BIZID is read from AccountManager each time a request is built.
        request.setPbRequest(FcgiGmSupervise.SuperviseReq.newBuilder()
                .setBIZID(AccountManager.getInstance().getBiz()).setUID(userId).build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                // Parsed before switching threads, so the lambda below captures the finished
                // result.
                FcgiGmSupervise.SuperviseRsp rsp = response.parseResponse(FcgiGmSupervise.SuperviseRsp.getDefaultInstance());
                ThreadUtils.runOnUiThread(() -> {
                    // A null parse result is reported as error code -1 with an empty message, so
                    // callers handle both failures in onError.
                    if (rsp == null) {
                        callback.onError(-1, "");
                    } else {
                        callback.onSuccess(rsp.getSupervisorsList());
                    }
                });
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                // The RPC's own error code and message are passed on unchanged.
                ThreadUtils.runOnUiThread(() -> callback.onError(error.code, error.message));
            }
        });
        RpcManager.submitTask(request);
    }
}
