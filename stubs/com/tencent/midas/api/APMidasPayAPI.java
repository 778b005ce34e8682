// Stand-in for the Midas pay SDK (com.tencent.midas), which no registry serves:
// billing is not rebuilt. Every payment answers cancelled (not paid), on the main thread. Only code
// among the tests, in this package, may put another cashier in place.
package com.tencent.midas.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.midas.api.request.APMidasGameRequest;

public class APMidasPayAPI {
    public static Context fromContext;
    private static String env = "release";
    private static boolean logEnable;

    /** Answers a payment request. */
    interface Cashier {
        APMidasResponse pay(APMidasGameRequest request);
    }

    static final Cashier NOT_PAID = request -> {
        APMidasResponse response = new APMidasResponse();
        response.resultCode = APMidasResponse.PAYRESULT_CANCEL;
        response.resultMsg = "cancelled";
        return response;
    };

    static Cashier cashier = NOT_PAID;

    public static void setEnv(String environment) {
        env = environment;
    }

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void init(Activity activity, APMidasGameRequest request) {
        fromContext = activity;
    }

    public static void launchPay(Activity activity, APMidasGameRequest request, IAPMidasPayCallBack callBack) {
        fromContext = activity;
        APMidasResponse response = cashier.pay(request);
        new Handler(Looper.getMainLooper()).post(() -> callBack.MidasPayCallBack(response));
    }

    public static void closeAll() {
    }
}
