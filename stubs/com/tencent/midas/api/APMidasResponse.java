// Stand-in for the Midas pay SDK (com.tencent.midas), which no registry serves:
// the outcome of a payment: resultCode 0 paid, 2 cancelled.
package com.tencent.midas.api;

public class APMidasResponse {
    public static final int PAYRESULT_CANCEL = 2;

    public int resultCode;
    public String resultMsg = "";
    public int realSaveNum;
}
