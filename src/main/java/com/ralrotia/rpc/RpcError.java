/*
 * Carries one RPC failure. errorType tells which stage failed: in this package 9001 for request
 * checks, 9002 for network, 9003 for HTTP status, 9004 and 9005 for server result headers, 9006
 * for body read, 9007 for body parse, and 9000 otherwise. code holds a detail value, and the two
 * server times come from response headers.
 */
package com.ralrotia.rpc;

import android.text.TextUtils;

/**
 * @Description RPC 错误消息
 */

public class RpcError {
    public int errorType = 9000;
    public int code = 0;
    public Exception cause = null;
    public long srvRecvTime = 0;
    public long srvSendTime = 0;
    public String message = null;

    public RpcError(int errorType) {
        this.errorType = errorType;
    }

    public String getServerMessage() {
        // Example: type 9005, code 3 and a non-empty message returns the message; code 0, a
        // negative code or any other type returns "".
        if(this.errorType == 9005 && this.code > 0 && !TextUtils.isEmpty(this.message)) {
            return this.message;
        }
        return "";
    }

    public String toString() {
        return "type:" + this.errorType + ",code:" + this.code + ", message:" + this.message;
    }
}
