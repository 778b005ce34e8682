package com.ralrotia.pay;

/**
 * Outcome of a recharge started from the recharge panel.
 */
public interface RechargeCallback {

    default void onRechargeStart(int coin) {
    }

    void onPaySuccess(int realSaveNum);

    void onPayFailed(int code, String msg);

    void onPayCanceled();
}
