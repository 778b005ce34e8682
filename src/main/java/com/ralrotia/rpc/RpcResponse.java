/*
 * Wraps one HTTP reply to an RpcRequest and turns its body into a protobuf message. The
 * constructor records the client receive time and reads the server start and end times from
 * headers. RpcTask then stores the body with setResponseBytes, and parse decodes it as JSON or
 * binary protobuf according to the request's mode. Parse failures are built into an RpcError and
 * sent straight to the attached RpcTaskCallback.
 */
package com.ralrotia.rpc;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.util.List;

import okhttp3.Response;

/**
 * RPC 服务器回应
 */
public class RpcResponse<T> extends ResponseParser {

    protected RpcRequest request = null;
    /**
     * 是不是 JSON
     */
    protected boolean jsonBody = false;
    protected Response httpResponse = null;
    protected byte[] responseBytes = null;
    /**
     * 服务出错
     */
    protected RpcError error = null;
    /**
     * 服务开始的时间
     */
    protected long serverStartTime = 0L;
    /**
     * 服务结束的时间
     */
    protected long serverEndTime = 0L;
    /**
     * 客户端收到回应的时间
     */
    protected long clientStartTime = 0L;

    protected RpcTaskCallback callback = null;

    public RpcResponse(Response response, RpcRequest request) {
        this.httpResponse = response;
        this.request = request;
        // Taken from the request, so parse reads the body in the same format the request was sent
        // in.
        this.jsonBody = request.isJsonMode();
        this.clientStartTime = System.currentTimeMillis();
        // Must run after httpResponse is set, because it reads headers through getHeader. A
        // non-numeric timing header throws NumberFormatException out of this constructor.
        this.parseTimings();
    }

    public void setCallback(RpcTaskCallback callback){
        this.callback = callback;
    }

    public void setResponseBytes(byte[] bytes) {
        this.responseBytes = bytes;
    }

    public long getServerStartTime() {
        return this.serverStartTime;
    }

    public long getServerEndTime() {
        return this.serverEndTime;
    }

    public long getClientStartTime() {
        return this.clientStartTime;
    }

    @Override
    protected Object parse(Message protoType) {
        Object ret = null;
        if (this.responseBytes != null && this.responseBytes.length > 0) {
            if (this.jsonBody) {
                try {
                    Message.Builder builder = protoType.toBuilder();
                    // Decodes the bytes as UTF-8 and merges them into a builder copied from
                    // protoType, so fields absent from the JSON keep protoType's values.
                    String json = new String(this.responseBytes, "UTF-8");
                    JsonFormat.parser().merge(json, builder);
                    ret = builder.build();
                } catch (Exception e) {
                    this.reportError(e);
                    Log.e("getResponseObject json error:", e.toString());
                }
            } else {
                try {
                    // Here protoType only supplies the parser for its message type.
                    ret = protoType.getParserForType().parseFrom(this.responseBytes);
                } catch (InvalidProtocolBufferException e) {
                    this.reportError(e);
                    Log.e("getResponseObject error:", e.toString());
                }
            }
        } else {
            Log.e("getResponseObject originalData empty:", protoType.getClass().getName());
            ret = protoType.toBuilder().build();
        }
        return ret;
    }

    private void reportError(Exception ex){
        // Type 9007 marks a body that arrived but could not be parsed. code is the hash of the
        // exception's simple class name, so one exception class always gives one code. Only the
        // task callback is told; the request's own listener is not notified from here.
        this.error = new RpcError(9007);
        this.error.code = ex.getClass().getSimpleName().hashCode();
        this.error.srvRecvTime = this.getServerStartTime();
        this.error.srvSendTime = this.getServerEndTime();
        this.error.message = ex.toString();
        this.error.cause = ex;
        if(this.callback != null) {
            this.callback.onError(this.request, this.error);
        }
    }

    /**
     * 获取服务返回 header
     */
    public String getHeader(String name) {
        if (this.httpResponse != null) {
            // Returns only the first value when the header repeats; a missing header gives null.
            List<String> list = this.httpResponse.headers(name);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    public int getHttpCode() {
        if (this.httpResponse != null) {
            // 0 signals that there is no HTTP response at all.
            return this.httpResponse.code();
        }
        return 0;
    }

    /**
     * 拿到服务器时间
     */
    private void parseTimings() {
        // Fcgi-Srtime fills the server start time and Fcgi-Sstime the end time; missing or empty
        // headers leave both at 0.
        String value = this.getHeader("Fcgi-Srtime");
        if (!TextUtils.isEmpty(value)) {
            this.serverStartTime = Long.parseLong(value);
        }
        value = this.getHeader("Fcgi-Sstime");
        if (!TextUtils.isEmpty(value)) {
            this.serverEndTime = Long.parseLong(value);
        }
    }
}
