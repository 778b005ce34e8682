/*
 * Sends the server request that pairs a master with an apprentice, and reports the outcome through
 * MasterRecruitCallback. recruitApprentice builds a protobuf request with the master uid, the
 * account's business id and the apprentice uid, then submits it through RpcManager. Both the
 * response and the error path post their handling through ThreadUtils, so the callback runs from
 * there and not on the RPC listener's thread.
 */
package com.ralrotia.eggplant.im;

import android.util.Log;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import bellenor.FcgiHongniangMaster;

public class MasterRecruitRequest {

    public interface MasterRecruitCallback {
        void onError(int code, String msg);

        void onSuccess(long masterId, long apprenticeId);
    }

    /**
     * Returns at once; the result arrives later through the callback, and a null callback is
     * allowed.
     */
    public static void recruitApprentice(final long masterUID, final long apprenticeUID, final MasterRecruitCallback callback) {
        FcgiHongniangMaster.FcgiQZRecruitApprenticeReq.Builder params = FcgiHongniangMaster.FcgiQZRecruitApprenticeReq.newBuilder();
        params.setMasterUID(masterUID);
        params.setBizID(AccountManager.getInstance().getBiz());
        params.setApprenticeUID(apprenticeUID);

        RpcRequest request = new RpcRequest("fcgi/qz/hongniangmaster/recruitapprentice");
        request.setPbRequest(params.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, final RpcResponse response) {
                ThreadUtils.post(() -> handleResponse(response, callback, apprenticeUID));
            }

            @Override
            public void onError(RpcRequest request, final RpcError error) {
                Log.i("MasterServer", error.toString());
                ThreadUtils.post(() -> handleError(callback, error));
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * If parsing returns null, success is still reported, with both ids set to 0.
     */
    private static void handleResponse(RpcResponse response, MasterRecruitCallback callback, long apprenticeUID) {
        FcgiHongniangMaster.FcgiQRecruitApprenticeRsp qRecruitApprenticeRsp = (FcgiHongniangMaster.FcgiQRecruitApprenticeRsp) response.parseResponse(FcgiHongniangMaster.FcgiQRecruitApprenticeRsp.getDefaultInstance());
        long masterId = 0;
        long apprenticeId = 0;
        if (qRecruitApprenticeRsp != null) {
            masterId = qRecruitApprenticeRsp.getMasterUID();
            apprenticeId = qRecruitApprenticeRsp.getApprenticeUID();
        }
        Log.i("MasterServer", "MasterId: " + masterId + " ApprenticeId: " + apprenticeId);
        if (callback != null) {
            // Both ids come from the response, so the caller can check what the server paired.
            callback.onSuccess(masterId, apprenticeId);
        }
    }

    private static void handleError(MasterRecruitCallback callback, RpcError error) {
        if (callback != null) {
            // Passes the RPC error code and the server's message.
            callback.onError(error.code, error.getServerMessage());
        }
    }
}
