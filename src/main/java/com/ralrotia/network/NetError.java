package com.ralrotia.network;

import com.ralrotia.rpc.RpcError;

/**
 * A failed network call: code is the kind of failure (the RPC error type, 9002 for no network),
 * bizCode the server's own error code and message its text.
 */
public class NetError {
    public int code;
    public int bizCode;
    public String message;

    public NetError(int code) {
        this.code = code;
    }

    public static NetError from(RpcError error) {
        NetError netError = new NetError(error.errorType);
        netError.bizCode = error.code;
        netError.message = error.getServerMessage();
        return netError;
    }

    @Override
    public String toString() {
        return "code:" + code + ", bizCode:" + bizCode + ", message:" + message;
    }
}
