/*
 * Reports problem RPC calls as "trpc_request_problem" events. register adds an RpcManager listener
 * that reports every error, but a response only when the request took at least eight seconds. Both
 * paths build the same kind of param list, marked by "type" set to "error" or "slow", then log it
 * as JSON and send it through EventReporter.
 */
package com.ralrotia.report;

import com.google.gson.JsonObject;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskListener;

import java.util.Arrays;
import java.util.List;

/**
 * 通信层tRPC的打点上报入口
 *
 */
public class TRpcReporter {

    /**
     * Each call adds another listener to RpcManager.
     */
    public static void register() {
        RpcManager.addListener(new TaskListener() {
            @Override
            public void onError(RpcRequest request, RpcError error) {
                reportRequestError(request, error);
            }

            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                reportSlowRequest(request, response);
            }
        });
    }

    /**
     * 上报请求错误
     * @param request   请求
     * @param error     错误
     */
    public static void reportRequestError(RpcRequest request, RpcError error) {
        if (request == null || error == null) return;

        // The numeric code is used unless a cause exception is present; then the cause's simple
        // class name replaces it, e.g. "SocketTimeoutException".
        String errCodeName = "" + error.code;
        if(error.cause != null){
            errCodeName = error.cause.getClass().getSimpleName();
        }

        // CRT is the time this report runs, and "" + error.message gives the text "null" when
        // there is no message, so error_msg is never dropped.
        List<EventReporter.EventParam> params = Arrays.asList(
                new EventReporter.EventParam("request_id",      request.getRequestId()),
                new EventReporter.EventParam("type",            "error"),
                new EventReporter.EventParam("fcgi",            request.getServerName()),
                new EventReporter.EventParam("retry",           "" + (request.isRetried() ? 1 : 0)),
                new EventReporter.EventParam("CST",             "" + request.getStartTime()), // 客户端请求开始时间
                new EventReporter.EventParam("SRT",             "" + error.srvRecvTime),   // 服务器收到请求的时间
                new EventReporter.EventParam("SST",             "" + error.srvSendTime),   // 服务器发送回包的时间
                new EventReporter.EventParam("CRT",             "" + System.currentTimeMillis()),   // 客户端收到回包的时间
                new EventReporter.EventParam("request_json",    request.serializeRequest()),
                new EventReporter.EventParam("error_type",      "" + error.errorType),
                new EventReporter.EventParam("error_code",      errCodeName),
                new EventReporter.EventParam("error_msg",       "" + error.message)
        );

        JsonObject jsonObject = new JsonObject();
        // Null values are left out of the log, matching what EventReporter drops later.
        for (EventReporter.EventParam param : params) {
            if(param.key != null && param.value != null) {
                jsonObject.addProperty(param.key, param.value);
            }
        }
        Logger.e("TRpcRequestReport", jsonObject.toString());

        EventReporter.getInstance().reportEvent("trpc_request_problem", params);
    }

    /**
     * 慢请求上报
     * @param request   请求
     * @param response  请求响应
     */
    public static void reportSlowRequest(RpcRequest request, RpcResponse response) {
        if (request == null || response == null) return;
        // Measures elapsed time from the request's start to now: with a start at 10000 ms, a
        // response at 17999 ms is skipped and one at 18000 ms is reported.
        if(System.currentTimeMillis() - request.getStartTime() < 8 * 1000L) return; // 8秒的慢请求

        // Here the server times and CRT come from the response, unlike the error path, which has
        // no response and stamps CRT with the current time.
        List<EventReporter.EventParam> params = Arrays.asList(
                new EventReporter.EventParam("request_id",      request.getRequestId()),
                new EventReporter.EventParam("type",            "slow"),
                new EventReporter.EventParam("fcgi",            request.getServerName()),
                new EventReporter.EventParam("retry",           "" + (request.isRetried() ? 1 : 0)),
                new EventReporter.EventParam("CST",             "" + request.getStartTime()), // 客户端请求开始时间
                new EventReporter.EventParam("SRT",             "" + response.getServerStartTime()),   // 服务器收到请求的时间
                new EventReporter.EventParam("SST",             "" + response.getServerEndTime()),   // 服务器发送回包的时间
                new EventReporter.EventParam("CRT",             "" + response.getClientStartTime()),   // 客户端收到回包的时间
                new EventReporter.EventParam("request_json",    request.serializeRequest())
        );

        JsonObject jsonObject = new JsonObject();
        for (EventReporter.EventParam param : params) {
            if(param.key != null && param.value != null) {
                jsonObject.addProperty(param.key, param.value);
            }
        }
        // Logged at warning level, while the error path logs at error level.
        Logger.w("TRpcRequestReport", jsonObject.toString());

        EventReporter.getInstance().reportEvent("trpc_request_problem", params);
    }
}
