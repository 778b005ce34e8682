/*
 * Adapts the SDK send callback. Both outcomes are reported to ImMessageReporter and then forwarded
 * to an optional SendCallback, with error codes turned into text by CustomeSendHelper. Code in
 * this package sets the fields before sending, and helper must be non-null for errors.
 */
package com.ralrotia.eggplant.im.custome;

import com.ralrotia.report.ImMessageReporter;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

class SendResultCallback implements TIMValueCallBack<TIMMessage> {

    /**
     * The message being sent; onError receives no message, so this stored one is reported and
     * marked.
     */
    TIMMessage message;
    CustomeSendHelper.SendCallback callback;
    CustomeSendHelper helper;

    @Override
    public void onSuccess(TIMMessage msg) {

        onSuccessMessage(msg);
    }

    @Override
    public void onError(int code, String desc) {

        ImMessageReporter.reportSendFailure(message, code, desc);

        String errorText = helper.handleSendError(message, code, desc);

        if(callback != null) {
            callback.onFailure(errorText);
        }
    }


    /**
     * Reports the message handed back by the SDK, not the stored field.
     */
    public void onSuccessMessage(TIMMessage msg) {

        ImMessageReporter.reportSendSuccess(msg);

        if(callback != null) {

            callback.onSuccess();
        }
    }
}
