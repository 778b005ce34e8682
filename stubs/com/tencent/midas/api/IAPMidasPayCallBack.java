// Stand-in for the Midas pay SDK (com.tencent.midas), which no registry serves:
// the answer of launchPay.
package com.tencent.midas.api;

public interface IAPMidasPayCallBack {
    void MidasPayNeedLogin();

    void MidasPayCallBack(APMidasResponse response);
}
