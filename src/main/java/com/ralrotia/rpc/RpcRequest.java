/*
 * Describes one RPC call: a service name, a protobuf message, a listener for the result, and
 * per-call state that RpcTask uses while sending and retrying. The request ID is fixed at
 * construction, so a retried request carries the same ID, while the start time is taken again for
 * each attempt.
 */
package com.ralrotia.rpc;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.util.UUID;

/**
 * @Description RPC 请求封装
 */
public class RpcRequest<T> {

    /**
     * 服务器名
     */
    protected String serverName = "";
    /**
     * 请求 ID
     */
    protected String requestId = "";
    /**
     * pb 请求
     */
    protected GeneratedMessageV3 pbRequest = null;
    /**
     * 监听 TRPC 服务回应
     */
    protected TaskObserver<T> listener = null;

    /**
     * JSON 传输模式
     */
    protected boolean jsonMode = false;

    /**
     * 是否已经重试
     */
    protected boolean retried = false;

    /**
     * 请求开始时间
     */
    protected long startTime = 0L;

    public RpcRequest(String serviceName) {
        this.serverName = serviceName;
        // A random UUID per instance, which RpcTask sends in the RequestID header.
        this.requestId = UUID.randomUUID().toString();
    }

    /**
     * 请求开始打上时间戳
     */
    public void markStartTime() {
        // RpcTask calls this before each attempt and sends the value in the OriginCSTime header,
        // so after a retry it holds the retry's time.
        this.startTime = System.currentTimeMillis();
    }

    public boolean isRetried() {
        return retried;
    }

    /**
     * RpcTask sets this before its single retry; once it is true, further failures are reported
     * instead of resent.
     */
    public void setRetried(boolean retried) {
        this.retried = retried;
    }

    /**
     * 是否为 JSON 传输模式
     */
    public boolean isJsonMode() {
        return jsonMode;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getServerName() {
        return serverName;
    }

    public long getStartTime() {
        return startTime;
    }

    public GeneratedMessageV3 getPbRequest() {
        return pbRequest;
    }

    public void setPbRequest(GeneratedMessageV3 pbRequest) {
        this.pbRequest = pbRequest;
    }

    public TaskObserver<T> getListener() {
        return listener;
    }

    public void setListener(TaskObserver<T> listener) {
        this.listener = listener;
    }

    public String serializeRequest() {
        try {
            // Prints pbRequest as protobuf JSON; a print failure gives "" instead of an exception.
            return JsonFormat.printer().print(this.pbRequest);
        } catch (InvalidProtocolBufferException e) {
            return "";
        }
    }
}
