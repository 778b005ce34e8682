package com.ralrotia.rpc;

// RPC 任务监视者
public interface TaskObserver<T> {
    // 服务器回应
    void onResponse(RpcRequest<T> request, RpcResponse<T> response);
    // 服务出错
    void onError(RpcRequest<T> request, RpcError error);
}
