/*
 * Sends an app-activation report over RPC once BootConfig has a QIMEI value. onAppActivate starts
 * a polling loop in which runWhenReady and runNowOrWait call each other through delayed tasks,
 * checking the QIMEI again each round. Once the QIMEI is non-empty, reportWithQimei builds the
 * request from AccountManager data and submits it, and the response is only logged. The ready
 * flag, set by markReady, makes runWhenReady return without running or rescheduling anything.
 */
package com.ralrotia.eggplant;

import android.text.TextUtils;
import android.util.Log;

import com.ralrotia.account.AccountManager;
import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.rpc.TaskObserver;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;

import bellenor.MvpDataCollect;

public class AppActivateReporter {

    private static final String TAG = "AppActivateReporter";
    /**
     * Once this is true, onAppActivate does nothing, and a pending poll that still finds no QIMEI
     * stops the next time it reaches runWhenReady. Nothing sets it back to false.
     */
    private boolean ready = false;

    private static class SingletonHolder {
        private static final AppActivateReporter INSTANCE = new AppActivateReporter();
    }

    private AppActivateReporter() {
    }

    public static final AppActivateReporter getInstance() {
        return AppActivateReporter.SingletonHolder.INSTANCE;
    }

    public void onAppActivate() {
        runWhenReady(() -> reportWithQimei());
    }

    private void reportWithQimei() {
        String qimei = BootConfig.getInstance().getQimei();
        if (TextUtils.isEmpty(qimei)) {
            return;
        }
        sendActivateRequest(qimei);
    }

    public void markReady() {
        ready = true;
    }

    private void sendActivateRequest(String qimei) {
        MvpDataCollect.ReportAppActivateReq.Builder builder = MvpDataCollect.ReportAppActivateReq.newBuilder();
        builder.setBIZID(AccountManager.getInstance().getBiz());
        // The timestamp is sent as epoch milliseconds, turned into a decimal string by
        // concatenation.
        builder.setTimeStamp("" + System.currentTimeMillis());
        builder.setQIMEI(qimei);
        builder.setIMEI(AccountManager.getInstance().getConfig().getDeviceId());
        builder.setUUID(AccountManager.getInstance().getUuid());
        builder.setChl(AccountManager.getInstance().getConfig().getChannel());
        RpcRequest request = new RpcRequest("fcgi/mvpapplog/reportappactivate");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {

            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                // parseResponse may return null, which takes the else branch. Both outcomes and
                // onError are only logged, so a failed report is not retried.
                MvpDataCollect.ReportRsp tRsp = (MvpDataCollect.ReportRsp) response.parseResponse(MvpDataCollect.ReportRsp.getDefaultInstance());
                if(tRsp != null) {
                    Log.e(TAG, "RetCode = " + tRsp.getRetCode());
                } else {
                    Log.e(TAG, "RetCode Failed!!!!");
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                Log.e(TAG, error.toString());
            }
        });
        RpcManager.submitTask(request);
    }


    private void runNowOrWait(Runnable op) {
        // Checks the QIMEI again after the delay. If it is still empty, control goes back through
        // runWhenReady, which honours the ready flag. Otherwise the report runs directly, without
        // checking ready.
        if (TextUtils.isEmpty(BootConfig.getInstance().getQimei())) {
            runWhenReady(op);
        } else {
            op.run();
        }
    }

    // Polls every 100 ms until a QIMEI is available, unless already marked ready
    private void runWhenReady(Runnable op) {
        if (ready) {
            return;
        }
        if (TextUtils.isEmpty(BootConfig.getInstance().getQimei())) {
            ThreadUtils.runDelayed(() -> runNowOrWait(op), 100);
        } else {
            op.run();
        }
    }
}
