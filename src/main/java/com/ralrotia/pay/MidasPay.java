/*
 * Wraps the Midas payment SDK. Both methods copy the fields of PayParams into an
 * APMidasGameRequest and initialise the SDK with it; launchPay then starts a purchase and maps the
 * SDK result onto PayCallback. Only initSdk calls setEnv, so launchPay leaves the environment as
 * it was set earlier. Failures caught before or outside the SDK result use the local codes 10000
 * and 10001.
 */
package com.ralrotia.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGameRequest;

/**
 * Description: 米大师
 *
 */
public class MidasPay {

    /**
     * 初始化
     */
    public static void initSdk(Activity activity, boolean isTest, boolean isLogEnable, PayParams payParams) {
        APMidasGameRequest request = new APMidasGameRequest();
        request.offerId = payParams.appId;
        request.openId = payParams.openId;
        request.openKey = payParams.openKey;
        request.sessionId = payParams.sessionId;
        request.sessionType = payParams.sessionType;
        request.pf = payParams.pf;
        request.pfKey = payParams.pfKey;
        request.reserv = payParams.reserv;
        // isTest picks the "test" environment, otherwise "release".
        APMidasPayAPI.setEnv(isTest ? "test" : "release");
        APMidasPayAPI.setLogEnable(isLogEnable);
        APMidasPayAPI.init(activity, request);
    }

    /**
     * @param price    物品价格
     * @param payParams 支付参数，为空或 openId 为空时回调错误
     * @param callback 支付结果回调
     */
    public static void launchPay(Activity activity, int price, PayParams payParams, final PayCallback callback) {
        // A missing PayParams or an empty openId is reported through onPayError with code 10000,
        // and the SDK is not called. callback must be non-null for this path.
        if (payParams == null || TextUtils.isEmpty(payParams.openId)) {
            callback.onPayError(10000, "openID 为空");
            return;
        }
        APMidasGameRequest request = new APMidasGameRequest();
        request.offerId = payParams.appId;
        request.openId = payParams.openId;
        request.openKey = payParams.openKey;
        request.sessionId = payParams.sessionId;
        request.sessionType = payParams.sessionType;
        request.pf = payParams.pf;
        request.pfKey = payParams.pfKey;
        request.reserv = payParams.reserv;

        // Fixed purchase settings: zone "1", account type "common", amount not editable, and the
        // price as a decimal string, so 600 becomes "600".
        request.zoneId = "1";
        request.acctType = "common";
        request.isCanChange = false;
        request.saveValue = String.valueOf(price);
        request.resId = payParams.resId;

        // The SDK is initialised again with this request before launching, and logging is switched
        // on whatever initSdk chose.
        APMidasPayAPI.init(activity, request);
        APMidasPayAPI.setLogEnable(true);

        APMidasPayAPI.launchPay(activity, request, new IAPMidasPayCallBack() {
            public void MidasPayNeedLogin() {  // 需要登录
                callback.onPayError(10001, "MidasPayNeedLogin");
            }

            public void MidasPayCallBack(APMidasResponse response) {
                if (callback != null) {
                    // Result code 0 is success and passes realSaveNum; 2 is a cancel; any other
                    // code is forwarded with the SDK's message.
                    if (response.resultCode == 0) {
                        callback.onPaySuccess(response.realSaveNum);
                    } else if (response.resultCode == 2) {
                        callback.onPayCancel();
                    } else {
                        callback.onPayError(response.resultCode, response.resultMsg);
                    }
                }
                // Runs after every result, even when callback is null: it closes the SDK screens
                // and clears fromContext.
                APMidasPayAPI.closeAll();
                APMidasPayAPI.fromContext = null;
            }
        });
    }


}
