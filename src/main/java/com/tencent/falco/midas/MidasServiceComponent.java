/*
 * Drives the Midas SDK. initMidas picks the environment and initialises the SDK, and pay launches
 * a payment whose callback turns the SDK result into one listener call or a new launch. Both use
 * the config passed in with the call, and build a request that carries only its offer id. The
 * config held by setConfig and getConfig is just stored and handed back, and onLoad and onUnload
 * do nothing.
 */
package com.tencent.falco.midas;

import android.app.Activity;

import com.tencent.falco.base.IMidasService;
import com.tencent.falco.base.config.MidasConfig;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGameRequest;

/**
 * The Midas payment service: starts the Midas SDK with the configured offer id and pays through
 * it. A failed payment is tried again up to retry_num times; a cancelled one is not.
 */
public class MidasServiceComponent implements IMidasService {
    private MidasConfig midasConfig;

    @Override
    public void onLoad(FalcoContext context) {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void setConfig(MidasConfig config) {
        midasConfig = config;
    }

    @Override
    public MidasConfig getConfig() {
        return midasConfig;
    }

    @Override
    public void initMidas(Activity activity, boolean pay_env, MidasConfig config) {
        // true selects "test" and false selects "release"; this is set before init is called.
        APMidasPayAPI.setEnv(pay_env ? "test" : "release");
        APMidasPayAPI.init(activity, request(config));
    }

    @Override
    public void pay(final Activity activity, final int retry_num, final MidasConfig config, final PayResultListener payResultListener) {
        APMidasPayAPI.launchPay(activity, request(config), new IAPMidasPayCallBack() {
            @Override
            public void MidasPayNeedLogin() {
                // A login request ends the payment at once with code 10001, with no retry and
                // without the closeAll done for results.
                payResultListener.onPayFail(10001, "MidasPayNeedLogin");
            }

            @Override
            public void MidasPayCallBack(APMidasResponse response) {
                // Every result first closes the SDK and clears fromContext, before any listener
                // call or retry.
                APMidasPayAPI.closeAll();
                APMidasPayAPI.fromContext = null;
                // 0 reports success with realSaveNum. Any code other than 0 or 2 launches again
                // while retry_num is above zero, so retry_num 2 allows up to three launches before
                // onPayFail gets the last code and message.
                if (response.resultCode == 0) {
                    payResultListener.onPaySucceed(response.realSaveNum);
                } else if (response.resultCode == 2) {
                    payResultListener.onPayCancel();
                } else if (retry_num > 0) {
                    pay(activity, retry_num - 1, config, payResultListener);
                } else {
                    payResultListener.onPayFail(response.resultCode, response.resultMsg);
                }
            }
        });
    }

    /**
     * A fresh request is built for each call; a null config makes this throw NullPointerException.
     */
    private APMidasGameRequest request(MidasConfig config) {
        APMidasGameRequest request = new APMidasGameRequest();
        request.offerId = config.offerId;
        return request;
    }
}
