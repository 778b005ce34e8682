/*
 * Receives an RpcTask's results and its completion, and through isActive decides whether a reply
 * is handled at all.
 */
package com.ralrotia.rpc;

public interface RpcTaskCallback {
    // 服务器回应
    void onResponse(RpcRequest request, RpcResponse response);
    // 服务出错
    void onError(RpcRequest request, RpcError error);
    // 当前任务完成
    void onTaskFinished(RpcTask task);
    // 当前任务是否有效
    boolean isActive(RpcTask task);
}
