package com.ralrotia.rpc;

import com.google.protobuf.Message;

/**
 * Gives RpcResponse its typed parseResponse. It is declared here, in a class with no type
 * parameter, so that callers holding a raw RpcResponse still get their message type back.
 */
public abstract class ResponseParser {

    protected abstract Object parse(Message protoType);

    /**
     * Returns the body as the message type of protoType, its default instance for an empty body,
     * or null when the body does not parse.
     */
    @SuppressWarnings("unchecked")
    public <M extends Message> M parseResponse(M protoType) {
        return (M) parse(protoType);
    }
}
