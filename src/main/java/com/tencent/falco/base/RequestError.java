package com.tencent.falco.base;

/**
 * Why a protobuf request failed.
 */
public class RequestError {
    public int code;
    public String msg;

    public RequestError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
