/*
 * Fetches remote configuration values for a list of config paths through an RPC call and hands
 * them back asynchronously. The request carries the current business id and the paths. Each
 * returned item becomes one key/value entry, and the map reaches the callback together with the
 * request id. RPC failures pass the request id and the error code to the callback instead.
 */
package com.ralrotia.eggplant.common;

import com.ralrotia.account.AccountManager;
import com.ralrotia.config.BaseConfigProvider;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.HashMap;
import java.util.List;

import bellenor.FcgiTconf;

public class TconfFetcher extends BaseConfigProvider {

    @Override
    public String fetchConfig(List<String> path, final ConfigCallback callback) {
        FcgiTconf.FcgiTConfReq.Builder builder = FcgiTconf.FcgiTConfReq.newBuilder();
        builder.setBIZID(AccountManager.getInstance().getBiz());
        builder.addAllConfPathList(path);
        RpcRequest request = new RpcRequest("fcgi/tconf/gettconf");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                // Each item's key name maps to its string value; if two items share a key name,
                // the later one wins.
                FcgiTconf.FcgiTConfRsp rsp = response.parseResponse(FcgiTconf.FcgiTConfRsp.getDefaultInstance());
                HashMap<String, String> resMap = new HashMap<>();
                for (FcgiTconf.FcgiTConfItem act : rsp.getConfItemsList()) {
                    resMap.put(act.getKeyName(), act.getStringVal());
                }
                callback.onSuccess(request.getRequestId(), resMap);
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                callback.onFailure(request.getRequestId(), error.code);
            }
        });
        RpcManager.submitTask(request);

        // The id is returned at once, before any reply arrives, so callers can match it with the
        // id passed to the callback.
        return request.getRequestId();
    }
}
