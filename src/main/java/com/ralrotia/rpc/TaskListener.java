/*
 * Receives the response or error of requests, for listeners registered through
 * RpcManager.addListener.
 */
package com.ralrotia.rpc;

public interface TaskListener {
	
	void onResponse(RpcRequest request, RpcResponse response);

	void onError(RpcRequest command, RpcError error);

}
