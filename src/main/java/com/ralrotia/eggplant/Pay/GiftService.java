/*
 * Sends two gift RPCs for a room: the on-sale gift list and the live price. Each method builds a
 * protobuf request, attaches a TaskObserver, then submits it through RpcManager. The observer
 * reports every outcome to the caller's callback on the UI thread. A null response and a response
 * that parses to null both end in onError(null). An RPC error reports text: the gift list uses
 * rpcError.toString() and the live price uses getServerMessage(). A null RpcError triggers no
 * callback at all. A null callback is tolerated throughout.
 */
package com.ralrotia.eggplant.Pay;

import android.util.Log;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.List;

import bellenor.FcgiQzGift;
import bellenor.QzGiftService;

public class GiftService {
    /**
     * Asynchronous: returns at once, and the callback later gets either onSuccess with the gift
     * list or onError.
     */
    public static void queryOnSaleGifts(int roomId, GiftListCallback callback) {
        FcgiQzGift.QZQueryOnSaleGiftListReq.Builder req = FcgiQzGift.QZQueryOnSaleGiftListReq.newBuilder();
        req.setRoomID(roomId);
        RpcRequest task = new RpcRequest<>("fcgi/qzgift/queryonsalegiftlist");
        task.setPbRequest(req.build());
        task.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest task, RpcResponse rpcResponse) {
                // With no response there is nothing to parse, so this is reported like an empty
                // answer.
                if (rpcResponse == null) {
                    ThreadUtils.runOnUiThread(() -> notifyFailure(callback));
                    return;
                }

                FcgiQzGift.QZQueryOnSaleGiftListRsp rsp = (FcgiQzGift.QZQueryOnSaleGiftListRsp) rpcResponse.parseResponse(FcgiQzGift.QZQueryOnSaleGiftListRsp.getDefaultInstance());
                // parseResponse is given the default instance as a prototype; a null result is
                // treated as a failed parse.
                if (rsp == null) {
                    ThreadUtils.runOnUiThread(() -> notifyEmpty(callback));
                    return;
                }

                // Logs the full response at error level under the tag SendGiftService, whatever
                // the outcome.
                Log.e("SendGiftService", rsp.toString());
                // The list is read here on the observer's thread, and only the reference is handed
                // to the UI-thread lambda.
                List<QzGiftService.QZGift> gifts = rsp.getGiftsList();
                ThreadUtils.runOnUiThread(() -> notifySuccess(callback, gifts));
            }

            private void notifySuccess(GiftListCallback callback, List<QzGiftService.QZGift> gifts) {
                if (callback != null) {
                    callback.onSuccess(gifts);
                }
            }

            private void notifyEmpty(GiftListCallback callback) {
                if (callback != null) {
                    callback.onError(null);
                }
            }

            private void notifyFailure(GiftListCallback callback) {
                if (callback != null) {
                    callback.onError(null);
                }
            }

            @Override
            public void onError(RpcRequest task, RpcError rpcError) {
                // Without an error object nothing is posted, so the callback hears neither success
                // nor failure for this request.
                if (rpcError == null) {
                    return;
                }

                Log.e("SendGiftService", rpcError.toString());
                ThreadUtils.runOnUiThread(() -> notifyError(callback, rpcError));
            }

            private void notifyError(GiftListCallback callback, RpcError rpcError) {
                if (callback != null) {
                    // The gift-list path passes the whole RpcError text; compare notifyError in
                    // queryLivePrice, which passes only the server message.
                    callback.onError(rpcError.toString());
                }
            }
        });

        // The listener is attached before submission, so it is in place for whatever RpcManager
        // reports.
        RpcManager.submitTask(task);
    }

    /**
     * Same flow as queryOnSaleGifts, but the room ID is a long and success hands over the whole
     * response message.
     */
    public static void queryLivePrice(long roomId, LivePriceCallback callback) {
        FcgiQzGift.QueryOnLivePriceReq.Builder req = FcgiQzGift.QueryOnLivePriceReq.newBuilder();
        req.setRoomID(roomId);
        RpcRequest task = new RpcRequest<>("fcgi/qzgift/queryonliveprice");
        task.setPbRequest(req.build());
        task.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest task, RpcResponse rpcResponse) {
                if (rpcResponse == null) {
                    ThreadUtils.runOnUiThread(() -> notifyFailure(callback));
                    return;
                }

                FcgiQzGift.QueryOnLivePriceRsp rsp = (FcgiQzGift.QueryOnLivePriceRsp) rpcResponse.parseResponse(FcgiQzGift.QueryOnLivePriceRsp.getDefaultInstance());
                if (rsp == null) {
                    ThreadUtils.runOnUiThread(() -> notifyEmpty(callback));
                    return;
                }

                // The whole parsed response goes to the caller, which reads whichever price fields
                // it needs.
                ThreadUtils.runOnUiThread(() -> notifySuccess(callback, rsp));
            }

            private void notifySuccess(LivePriceCallback callback, FcgiQzGift.QueryOnLivePriceRsp rsp) {
                if (callback != null) {
                    callback.onSuccess(rsp);
                }
            }

            private void notifyEmpty(LivePriceCallback callback) {
                if (callback != null) {
                    callback.onError(null);
                }
            }

            private void notifyFailure(LivePriceCallback callback) {
                if (callback != null) {
                    callback.onError(null);
                }
            }

            @Override
            public void onError(RpcRequest task, RpcError rpcError) {
                if (rpcError == null) {
                    return;
                }

                Log.e("SendGiftService", rpcError.toString());
                ThreadUtils.runOnUiThread(() -> notifyError(callback, rpcError));
            }

            private void notifyError(LivePriceCallback callback, RpcError rpcError) {
                if (callback != null) {
                    // Passes only the server message, not the full RpcError text that the
                    // gift-list path uses.
                    callback.onError(rpcError.getServerMessage());
                }
            }
        });

        RpcManager.submitTask(task);
    }

    public interface GiftListCallback {
        void onSuccess(List<QzGiftService.QZGift> gifts);

        void onError(String msg);
    }

    public interface LivePriceCallback {
        void onSuccess(FcgiQzGift.QueryOnLivePriceRsp rsp);

        void onError(String msg);
    }
}
