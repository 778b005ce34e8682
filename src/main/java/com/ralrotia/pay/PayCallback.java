package com.ralrotia.pay;

/**
 * Description: 支付结果回调接口
 *
 */
public interface PayCallback {

    /**
     * 支付成功
     */
    public void onPaySuccess(int realSaveNum);

    /**
     * 返回错误码及信息
     */
    public void onPayError(int errCode, String errMsg);

    /**
     * 支付取消
     */
    public void onPayCancel();

    // 支付状态通知，默认不处理
    default void onPayStatus(int status) {
    };
}
