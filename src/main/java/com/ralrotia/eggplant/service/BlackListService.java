/*
 * Sends the three black-list calls for a user through one shared path. Each call builds the same
 * request from the business id, the uid and a list of target uids, and submits it to the RPC
 * manager. The uid list from the reply comes back on the UI thread. Getting the list sends no
 * targets.
 */
package com.ralrotia.eggplant.service;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.ArrayList;
import java.util.List;

import bellenor.MineServices;

/**
 * The users that uid has blocked (fcgi/sns/*blacklist). Each call answers with the black list as
 * it stands after the call, on the UI thread.
 */
public class BlackListService {

    /**
     * Receives the result of getBlackList. It has the same two outcomes as RemoveCallback.
     */
    public interface IdsCallback {
        void onSuccess(List<Long> uids);

        void onFailure(String errorInfo);
    }

    public interface RemoveCallback {
        void onSuccess(List<Long> uids);

        void onFailure(String error);
    }

    /**
     * Reuses send by wrapping the caller's IdsCallback in the RemoveCallback that send takes. The
     * empty array leaves the request's uid list empty.
     */
    public static void getBlackList(long uid, IdsCallback cb) {
        send("fcgi/sns/getblacklist", uid, new long[0], new RemoveCallback() {
            @Override
            public void onSuccess(List<Long> uids) {
                cb.onSuccess(uids);
            }

            @Override
            public void onFailure(String error) {
                cb.onFailure(error);
            }
        });
    }

    public static void addToBlackList(long uid, long[] uids, RemoveCallback cb) {
        send("fcgi/sns/addblacklist", uid, uids, cb);
    }

    public static void removeFromBlackList(long uid, long[] uids, RemoveCallback cb) {
        send("fcgi/sns/removeblacklist", uid, uids, cb);
    }

    /**
     * uids must not be null, because the loop walks it. An empty array adds no uids.
     */
    private static void send(String service, long uid, long[] uids, RemoveCallback cb) {
        MineServices.BlackListReq.Builder req = MineServices.BlackListReq.newBuilder()
                .setBIZID(AccountManager.getInstance().getBiz()).setUID(uid);
        for (long id : uids) {
            req.addUIDList(id);
        }
        RpcRequest request = new RpcRequest(service);
        request.setPbRequest(req.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest task, RpcResponse resp) {
                // A reply that cannot be parsed gives null and reaches cb as the failure "rsp
                // null". An empty uid list still counts as success.
                MineServices.BlackListRsp rsp = resp.parseResponse(MineServices.BlackListRsp.getDefaultInstance());
                if (rsp == null) {
                    ThreadUtils.runOnUiThread(() -> cb.onFailure("rsp null"));
                } else {
                    // The uid list is copied into an ArrayList on this thread, so the lambda
                    // posted to the UI thread holds its own list.
                    List<Long> list = new ArrayList<>(rsp.getUIDListList());
                    ThreadUtils.runOnUiThread(() -> cb.onSuccess(list));
                }
            }

            @Override
            public void onError(RpcRequest task, RpcError error) {
                ThreadUtils.runOnUiThread(() -> cb.onFailure(error.toString()));
            }
        });
        // Nothing reaches cb until the listener set above fires, so the request must be fully set
        // up before it is submitted.
        RpcManager.submitTask(request);
    }
}
