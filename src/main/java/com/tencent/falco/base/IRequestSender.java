/*
 * Sends a nano-protobuf request for a service and command id. The handler gets a non-null response
 * typed by rspClazz on success, or a non-null RequestError on failure.
 */
package com.tencent.falco.base;

import android.support.annotation.NonNull;

import com.google.protobuf.nano.MessageNano;

public interface IRequestSender {

    <ReqType extends MessageNano , RspType extends MessageNano> void sendPb(
            int serviceId, int cmdId, ReqType reqBody, Class<RspType> rspClazz, RequestHandler<RspType> responseHandler);

    interface RequestHandler<RspType extends MessageNano> {

        void onSucceed(@NonNull RspType rsp);

        void onFail(@NonNull RequestError errObj);

    }

}
