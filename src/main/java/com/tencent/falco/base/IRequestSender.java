package com.tencent.falco.base;

import android.support.annotation.NonNull;

import com.google.c.a.e;

public interface IRequestSender {

    <ReqType extends e , RspType extends e> void sendPb(
            int serviceId, int cmdId, ReqType reqBody, Class<RspType> rspClazz, RequestHandler<RspType> responseHandler);

    interface RequestHandler<RspType extends e> {

        void onSucceed(@NonNull RspType rsp);

        void onFail(@NonNull RequestError errObj);

    }

}
