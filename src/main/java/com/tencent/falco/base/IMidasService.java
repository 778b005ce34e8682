/*
 * Payment service configured by MidasConfig. initMidas sets it up for an activity and environment
 * flag, and pay reports success, failure or cancellation through PayResultListener.
 */
package com.tencent.falco.base;

import android.app.Activity;

import com.tencent.falco.base.config.MidasConfig;

public interface IMidasService extends IConfigService<MidasConfig > {

    void initMidas(Activity activity, boolean pay_env, MidasConfig config);
    void pay(Activity activity, int retry_num, MidasConfig config, PayResultListener payResultListener);

    interface PayResultListener {
        void onPaySucceed(int save);

        void onPayFail(int retCode, String msg);

        void onPayCancel();
    }

}
