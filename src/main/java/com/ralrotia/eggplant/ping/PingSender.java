/*
 * Builds and sends one ping request holding the business id, the location and the scene tags, then
 * reports the result to a callback on the UI thread. The server's reply brings a command code, a
 * message and an argument string. An empty parsed reply and RPC errors both go to onError. A null
 * callback is allowed, and the result is then dropped.
 */
package com.ralrotia.eggplant.ping;

import android.text.TextUtils;
import android.util.Log;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import bellenor.FcgiPing;
import bellenor.FcgiPingComand;

public class PingSender {
    private static final String TAG = "PingSender";


    public static void postPing(List<PingTag> argsList, double latitude, double longitude, PingCallback callback) {
        FcgiPing.FcgiPingReq.Builder builder = FcgiPing.FcgiPingReq.newBuilder();
        builder.setBizID(AccountManager.getInstance().getBiz());
        // Args default to an empty string and are replaced only when a location is known.
        builder.setArgs("");
        if (argsList != null && argsList.size() > 0) {
            for (PingTag tag : argsList) {
                    // A tag is sent only when both its scene and its tag are non-empty; other tags
                    // are skipped without notice.
                    if (!TextUtils.isEmpty(tag.scene) && !TextUtils.isEmpty(tag.dmTag)) {
                        FcgiPing.Tag.Builder tagBuilder = FcgiPing.Tag.newBuilder();
                        tagBuilder.setScene(tag.scene);
                        tagBuilder.setDMTag(tag.dmTag);
                        builder.addDMTags(tagBuilder);
                    }
            }
        }

        // If either coordinate is exactly 0, no location is sent. For example, 31.2 and 121.5 give
        // {"Lat":31.2,"Lont":121.5}.
        if (latitude != 0 && longitude != 0) {
            //扩展上报数据{"Lat":x, "Lont":y}
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Lat", latitude);
                jsonObject.put("Lont", longitude);
                builder.setArgs(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RpcRequest request = new RpcRequest("fcgi/ping/postinfo");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                FcgiPing.FcgiPingRsp rsp = response.parseResponse(FcgiPing.FcgiPingRsp.getDefaultInstance());
                // Callbacks are moved onto the UI thread, so callers such as PingScheduler can
                // touch the main thread handler and dialogs directly.
                if(rsp!=null){
                    ThreadUtils.runOnUiThread(() -> notifyResponse(callback,rsp));
                } else {
                    ThreadUtils.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onError("rsp null");
                        }
                    });
                }
            }

            private static void notifyResponse(PingCallback callback, FcgiPing.FcgiPingRsp rsp) {
                if (callback != null) {
                    callback.onResponse(rsp.getCmdCode(), rsp.getMsg(), rsp.getArgs());
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                // The error is logged here as well as passed to the callback as text.
                Log.e(TAG, error.toString());
                ThreadUtils.runOnUiThread(() -> notifyError(callback,error));
            }

            private static void notifyError(PingCallback callback, RpcError error) {
                if (callback != null) {
                    callback.onError(error.toString());
                }
            }
        });
       RpcManager.submitTask(request);
    }


    public interface PingCallback {
        void onResponse(FcgiPingComand.PingCommand command, String msg, String args);
        void onError(String error);
    }

    /**
     * Pairs a scene with its tag; the initial empty values are replaced by whatever the
     * constructor receives, null included.
     */
    public static class PingTag{
        public String scene = "";
        public String dmTag = "";
        public PingTag(String scene, String tag){
            this.scene = scene;
            this.dmTag = tag;
        }
    }
}
