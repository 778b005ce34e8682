/*
 * Looks up the live state of a batch of users with one RPC and returns it keyed by uid. The
 * request carries the business id and the uids. Each status item in the reply becomes a
 * UserLiveStatus holding the uid, status and room id, and the finished map is posted to the UI
 * thread. A reply that does not parse, or an RPC error, goes to onFail instead.
 */
package com.ralrotia.eggplant.service;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.model.UserLiveStatus;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bellenor.MineServices;

/**
 * Asks fcgi/qzroom/getlivestatus which of the given users are in a room. Callbacks run on the UI
 * thread.
 */
public class LiveStatusApi {

    public interface LiveStatusCallback {
        void onSuccess(Map<Long, UserLiveStatus> userLiveStatusMap);

        void onFail(String error);
    }

    /**
     * The whole uid list goes into the request, so an empty list sends a request with no uids.
     */
    public static void fetchLiveStatus(List<Long> uids, LiveStatusCallback cb) {
        MineServices.GetLiveStatusReq req = MineServices.GetLiveStatusReq.newBuilder()
                .setBIZID(AccountManager.getInstance().getBiz()).addAllUIDList(uids).build();
        RpcRequest request = new RpcRequest("fcgi/qzroom/getlivestatus");
        request.setPbRequest(req);
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest task, RpcResponse resp) {
                MineServices.GetLiveStatusRsp rsp = resp.parseResponse(MineServices.GetLiveStatusRsp.getDefaultInstance());
                if (rsp == null) {
                    ThreadUtils.runOnUiThread(() -> cb.onFail("rsp null"));
                    return;
                }
                // The map is keyed by uid, so if the reply lists one uid twice the later item
                // replaces the earlier one. Users missing from the reply get no entry.
                Map<Long, UserLiveStatus> map = new HashMap<>();
                for (MineServices.LiveStatusItem item : rsp.getStatusListList()) {
                    UserLiveStatus status = new UserLiveStatus();
                    status.uid = item.getUID();
                    status.status = item.getStatus();
                    status.roomId = item.getRoomID();
                    map.put(status.uid, status);
                }
                // The map is filled completely before it is handed to the UI thread.
                ThreadUtils.runOnUiThread(() -> cb.onSuccess(map));
            }

            @Override
            public void onError(RpcRequest task, RpcError error) {
                // error.toString() is the only failure text passed on.
                ThreadUtils.runOnUiThread(() -> cb.onFail(error.toString()));
            }
        });
        RpcManager.submitTask(request);
    }
}
