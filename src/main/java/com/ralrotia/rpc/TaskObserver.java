package com.ralrotia.rpc;

// RPC 任务监视者
public interface TaskObserver {
    // 服务器回应
    void onResponse(RpcRequest request, RpcResponse response);
    // 服务出错
    void onError(RpcRequest request, RpcError error);
}
