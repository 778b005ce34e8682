/*
 * Sends one RPC request asynchronously through OkHttp and reports the result to both the task
 * callback and the request's own listener. execute checks the request and builds the body, as JSON
 * or binary protobuf. It then posts to the server URL plus the server name and returns an RpcError
 * only for setup failures, or null once the call is queued. The later outcome goes through the
 * OkHttp callback, which checks in order for a transport failure, the HTTP status, the
 * business-error headers and then the body read. A single retry is shared across all these
 * failures through the request's retried flag. finish reports the task's end to its owner, and
 * isActive lets that owner silently drop results for a task it no longer wants.
 */
package com.ralrotia.rpc;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.account.AccountManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RpcTask {

    /**
     * Supplies the server URL and the BIZ and D-UA header values, so it must be non-null before
     * execute builds the request.
     */
    protected AccountManager appContext = null;
    protected RpcRequest request = null;
    protected OkHttpClient httpClient = null;

    protected RpcTaskCallback callback = null;

    /**
     * Created once per execute and reused by every retry attempt.
     */
    protected Callback okCallback = null;
    protected Request.Builder requestBuilder = null;
    /**
     * Holds the most recent attempt, since each retry replaces it with a new Call.
     */
    protected Call call = null;

    public RpcTask(RpcRequest request, AccountManager appContext, OkHttpClient httpClient) {
        this.request = request;
        this.appContext = appContext;
        this.httpClient = httpClient;
    }

    public void setCallback(RpcTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * 任务完成
     */
    public void finish() {
        if (this.callback != null) {
            this.callback.onTaskFinished(this);
        }
    }

    /**
     * 判断当前请求是不是有效
     */
    public boolean isActive() {
        // A task without a callback counts as inactive, so any result it gets is dropped.
        return this.callback != null ? this.callback.isActive(this) : false;
    }

    /**
     * 执行请求
     */
    public RpcError execute() {
        // Local setup failures share category 9001 and are told apart by codes 1 to 4. These are
        // returned directly and never reach the callback or listener.
        RpcError ret = new RpcError(9001);
        if (this.request == null) {
            ret.code = 1;
            ret.message = "android: rpcRequest null";
            return ret;
        }
        String serverName = this.request.getServerName();
        if (TextUtils.isEmpty(serverName)) {
            ret.code = 2;
            ret.message = "android: serverName or funcName";
            return ret;
        }
        GeneratedMessageV3 pbRequest = this.request.getPbRequest();
        if (pbRequest == null) {
            ret.code = 3;
            ret.message = "android: request pb data empty";
            return ret;
        }
        RequestBody body;
        if (this.request.isJsonMode()) {
            try {
                String json = JsonFormat.printer().print(pbRequest);
                body = RequestBody.create(json, MediaType.get("application/json"));
            } catch (InvalidProtocolBufferException e) {
                ret.code = 4;
                ret.message = e.toString();
                return ret;
            }
        } else {
            body = RequestBody.create(pbRequest.toByteArray(), MediaType.get("application/x-protobuf"));
        }
        // The path is simply "/" followed by the server name. For example, a server name of Foo
        // posts to the server URL followed by /Foo.
        Request.Builder builder = new Request.Builder().url(this.appContext.getServerUrl() + "/" + serverName)
                .header("RequestID", this.request.getRequestId())
                .header("BIZ", this.appContext.getBiz() + "");
        try {
            // OkHttp's header() throws on characters it does not allow in header values. In that
            // case the fallback keeps only letters, digits and the punctuation listed in the
            // character class.
            builder = builder.header("D-UA", this.appContext.getDua() + "");
        } catch (Throwable t){
            // 含非法字符时过滤后重新设置
            builder = builder.header("D-UA", this.appContext.getDua().replaceAll("[^(a-zA-Z0-9\\-@#()+{}:;,.&=)]", ""));
            Logger.error("TRpcTask",t.toString());
        }

        this.requestBuilder = builder.post(body);
        this.okCallback = createCallback();
        this.enqueueCall();
        return null;
    }

    private void enqueueCall() {
        // Runs on the first attempt and again on each retry. The start time is stamped fresh each
        // time, and header() replaces the earlier OriginCSTime value instead of adding a second
        // one.
        this.request.markStartTime();
        this.requestBuilder.header("OriginCSTime", "" + this.request.getStartTime());
        Request okRequest = this.requestBuilder.build();
        this.call = this.httpClient.newCall(okRequest);
        this.call.enqueue(this.okCallback);
    }

    private Callback createCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                // An inactive task returns without calling finish, so its owner hears nothing more
                // about it.
                if(! RpcTask.this.isActive()) {
                    return;
                }
                // A cancelled call reports no error and only finishes. Any other failure retries
                // once, then reports a network error on the second failure.
                if(! call.isCanceled()) {
                    Log.e("TRpcTask", ex.toString());
                    if(! RpcTask.this.request.isRetried()) {
                        RpcTask.this.request.setRetried(true);
                        RpcTask.this.enqueueCall();
                        return;
                    }
                    RpcTask.this.notifyNetworkError(ex);
                }
                RpcTask.this.finish();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(! RpcTask.this.isActive()) {
                    // Each early exit closes the response so its connection is released.
                    response.close();
                    return;
                }
                if(call.isCanceled()) {
                    response.close();
                    RpcTask.this.finish();
                    return;
                }
                RpcResponse rpcResponse = new RpcResponse(response, RpcTask.this.request);
                rpcResponse.setCallback(RpcTask.this.callback);
                // 1.网络错误
                RpcError errorHttp = RpcTask.this.checkHttpStatus(rpcResponse);
                if(errorHttp != null) {
                    response.close();
                    if(! RpcTask.this.request.isRetried()) {
                        // 再试一次
                        RpcTask.this.request.setRetried(true);
                        RpcTask.this.enqueueCall();
                    } else {
                        RpcTask.this.notifyError(errorHttp);
                        RpcTask.this.finish();
                    }
                    return;
                }
                // 2.服务器错误
                RpcError errorBusiness = RpcTask.this.checkBusinessError(rpcResponse);
                if(errorBusiness != null) {
                    response.close();
                    // A business error is retried only when its code is negative and no retry has
                    // happened yet. For example, Trpc-Ret "-1" is retried once, while "5" is
                    // reported at once.
                    if(errorBusiness.code < 0 && ! RpcTask.this.request.isRetried()) {
                        // 再试一次
                        RpcTask.this.request.setRetried(true);
                        RpcTask.this.enqueueCall();
                    } else {
                        RpcTask.this.notifyError(errorBusiness);
                        RpcTask.this.finish();
                    }
                    return;
                }
                // 3.读取服务器回应
                RpcError errorReadBody = RpcTask.this.readResponseBody(rpcResponse, response);
                if(errorReadBody != null) {
                    RpcTask.this.notifyError(errorReadBody);
                } else {
                    RpcTask.this.notifyResponse(rpcResponse);
                }
                RpcTask.this.finish();
            }
        };
    }

    /**
     * 通知网络错误
     */
    private void notifyNetworkError(IOException ex) {
        RpcError rpcError = new RpcError(9002);
        rpcError.message = ex.toString();
        rpcError.cause = ex;
        // The code is the hash of the exception's simple class name, so every failure of the same
        // exception type carries the same code.
        rpcError.code = ex.getClass().getSimpleName().hashCode();
        this.notifyError(rpcError);
    }
    private void notifyError(RpcError error) {
        // The callback and the request listener are both told, callback first.
        if(this.callback != null) {
            this.callback.onError(this.request, error);
        }
        if(this.request.getListener() != null) {
            this.request.getListener().onError(this.request, error);
        }
    }

    /**
     * 通知服务器回应
     */
    private void notifyResponse(RpcResponse rpcResponse) {
        if(this.callback != null) {
            this.callback.onResponse(this.request, rpcResponse);
        }
        if(this.request.getListener() != null) {
            this.request.getListener().onResponse(this.request, rpcResponse);
        }
    }

    /**
     * 读取服务器回应的 body
     */
    private RpcError readResponseBody(RpcResponse rpcResponse, Response response) {
        RpcError ret = null;
        try {
            // The whole body is read into memory before any listener sees the response.
            rpcResponse.setResponseBytes(response.body().bytes());
        } catch (IOException ex) {
            ret = new RpcError(9006);
            ret.code = ex.getClass().getSimpleName().hashCode();
            ret.srvRecvTime = rpcResponse.getServerStartTime();
            ret.srvSendTime = rpcResponse.getServerEndTime();
            ret.message = ex.toString();
            ret.cause = ex;
        }
        return ret;
    }

    /**
     * 网络状态检查
     */
    private RpcError checkHttpStatus(RpcResponse rpcResponse) {
        RpcError ret = null;
        if(rpcResponse == null) {
            ret = new RpcError(9000);
            ret.srvRecvTime = rpcResponse.getServerStartTime();
            ret.srvSendTime = rpcResponse.getServerEndTime();
            ret.message = "TRpc ResponseError response is null";
            return ret;
        }
        int statusCode = rpcResponse.getHttpCode();
        // Any status other than exactly 200, including other 2xx codes, becomes category 9003 with
        // the HTTP status as its code.
        if(statusCode != 200) {
            ret = new RpcError(9003);
            ret.code = statusCode;
            ret.srvRecvTime = rpcResponse.getServerStartTime();
            ret.srvSendTime = rpcResponse.getServerEndTime();
            ret.message = "TRpc ResponseError Http Code erro :" + statusCode;
        }
        return ret;
    }

    /**
     * server error
     */
    private RpcError checkBusinessError(RpcResponse rpcResponse) {
        RpcError ret = null;
        String ferror = rpcResponse.getHeader("Fcgi-Error");
        String ftrpc = rpcResponse.getHeader("Fcgi-Ret");
        String terror = rpcResponse.getHeader("Trpc-Error-Msg");
        String rpcRet = rpcResponse.getHeader("Trpc-Ret");
        try {
            // Trpc-Ret takes precedence. Fcgi-Ret is looked at only when Trpc-Ret is empty or
            // absent, and a value of "0" in either header means success.
            if (!TextUtils.isEmpty(rpcRet)) {
                // Trpc接口
                int code = Integer.parseInt(rpcRet);
                if (code != 0) {
                    ret = new RpcError(9004);
                    ret.code = code;
                    ret.srvRecvTime = rpcResponse.getServerStartTime();
                    ret.srvSendTime = rpcResponse.getServerEndTime();
                    ret.message = terror;
                }
            } else if (!TextUtils.isEmpty(ftrpc) && Integer.parseInt(ftrpc) != 0) {
                // Fcgi接口
                int fcode = Integer.parseInt(ftrpc);
                ret = new RpcError(9005);
                ret.message = ferror;
                ret.code = fcode;
                ret.srvRecvTime = rpcResponse.getServerStartTime();
                ret.srvSendTime = rpcResponse.getServerEndTime();
                ret.message = ferror;
            }
        } catch (Exception e) {
            // A header that is not a number makes parseInt throw, and that is reported as category
            // 9000 with a code taken from the hash of the exception's class name.
            ret = new RpcError(9000);
            ret.code = e.getClass().getSimpleName().hashCode();
            ret.srvRecvTime = rpcResponse.getServerStartTime();
            ret.srvSendTime = rpcResponse.getServerEndTime();
            ret.message = e.toString();
            ret.cause = e;
        }
        return ret;
    }


}
