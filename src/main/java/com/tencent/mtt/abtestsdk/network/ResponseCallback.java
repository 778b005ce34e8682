/*
 * Turns the result of an OkHttp request into a Message on the task. A success carries what 0 and
 * the raw JSON text in obj. A failure carries what 1, an error code in arg1 and a message in obj.
 * A body counts as a success only if it has no "<html>" marker, parses as a JSON object and has
 * code 0. Only then is it cached, announced and saved through the task's manager before the
 * message is sent. Network failures are retried with this same callback, so the retryCount kept on
 * the task carries across attempts.
 */
package com.tencent.mtt.abtestsdk.network;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

class ResponseCallback implements Callback {

        ResponseCallback(RequestTask task) {
            this.task = task;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            ResponseBody responseBody = response.body();
            // If the body is null the text stays empty, new JSONObject("") then throws, and the
            // call ends in the JSON-error branch.
            String jsonData = "";
            if (responseBody != null) {
                byte[] byteData = responseBody.bytes();
                jsonData  = new String(byteData, "utf-8");
            }
            // A body that contains "<html>" is reported as an unknown error before any JSON
            // parsing is tried.
            if (jsonData.contains("<html>")) {
                ErrorHelper errorHelper = new ErrorHelper(task.manager.context);
                int errorCode = errorHelper.new ErrorCodes().errorUnknown;
                String errorMessage = errorHelper.new ErrorMessages().unknownErrorMessage;
                task.message.arg1 = errorCode;
                task.message.obj = errorMessage;
                task.message.what = 1;
                task.message.sendToTarget();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // optInt gives 0 when "code" is missing or not numeric, so such a body is treated
                // as a success.
                int code = jsonObject.optInt("code");
                if (code != 0) {
                    ErrorHelper errorHelper = new ErrorHelper(task.manager.context);
                    int errorCode = errorHelper.new ErrorCodes().errorJson;
                    String errorMessage = errorHelper.new ErrorMessages().serverErrorMessage;
                    task.message.arg1 = errorCode;
                    task.message.obj = errorMessage;
                    task.message.what = 1;
                    task.message.sendToTarget();
                    return;
                }
            } catch (JSONException e) {
                // A parse failure is reported as a JSON error; the text is not cached or saved.
                e.printStackTrace();
                ErrorHelper errorHelper = new ErrorHelper(task.manager.context);
                task.message.arg1 = errorHelper.new ErrorCodes().errorJson;
                task.message.obj = errorHelper.new ErrorMessages().jsonErrorMessage;
                task.message.what = 1;
                task.message.sendToTarget();
                return;
            }
            // The response is cached, listeners are notified and the data is saved, all before the
            // success message is sent.
            task.manager.cacheResponse(jsonData);
            task.manager.notifyUpdated();
            ExperimentManager.saveExperiments(task.manager, jsonData, task.useCache);

            task.message.obj = jsonData;
            task.message.what = 0;
            task.message.sendToTarget();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // With retryCount at 2 the call is retried and the count becomes 3. The next failure
            // then falls through to the error report.
            if (task.retryCount < 3) {
                task.retryCount++;
                // 执行重连逻辑
                task.clientBuilder.build().newCall(call.request()).enqueue(this);
            } else {
                // 请求Server数据失败
                ErrorHelper errorHelper = new ErrorHelper(task.manager.context);
                int errorCode = errorHelper.new ErrorCodes().errorUnknown;
                String errorMessage = errorHelper.new ErrorMessages().unknownErrorMessage;

                // Any other IOException keeps the unknown-error code set above.
                if (e instanceof SocketTimeoutException) {
                    errorHelper = new ErrorHelper(task.manager.context);
                    errorCode = errorHelper.new ErrorCodes().errorSocketTimeout;
                    errorMessage = errorHelper.new ErrorMessages().socketTimeoutMessage;
                } else if (e instanceof ConnectTimeoutException) {
                    errorHelper = new ErrorHelper(task.manager.context);
                    errorCode = errorHelper.new ErrorCodes().errorConnectTimeout;
                    errorMessage = errorHelper.new ErrorMessages().connectTimeoutMessage;
                }

                task.message.arg1 = errorCode;
                task.message.obj = errorMessage;
                task.message.what = 1;
                task.message.sendToTarget();
            }
        }

        /**
         * Gives the manager, message, client builder, retry counter and useCache flag used above.
         */
        final RequestTask task;
    }
