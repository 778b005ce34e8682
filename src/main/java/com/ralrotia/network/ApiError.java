package com.ralrotia.network;

import com.ralrotia.rpc.RpcError;

/**
 * A failed API call: the RPC error's code and text, or a local reason.
 */
public class ApiError {
    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ApiError from(RpcError error) {
        return new ApiError(error.code, error.toString());
    }

    @Override
    public String toString() {
        return "code:" + code + ", message:" + message;
    }
}
