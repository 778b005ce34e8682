package com.tencent.falco.base;

/**
 * Outcome of sendPbAwait: the response, or the error, and whether it succeeded.
 */
public class CommonRsp<T> {
    public final T rsp;
    public final RequestError error;
    public final boolean ok;

    public CommonRsp(T rsp, RequestError error, boolean ok) {
        this.rsp = rsp;
        this.error = error;
        this.ok = ok;
    }
}
