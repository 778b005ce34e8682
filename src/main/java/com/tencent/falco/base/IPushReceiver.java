package com.tencent.falco.base;

import android.support.annotation.NonNull;

import com.google.c.a.e;

public interface IPushReceiver extends IService {
    
    <RcvType extends e> void addPushListener(int serviceId, Class<RcvType> rcvType, PushListener<RcvType> pushListener);

    <RcvType extends e> void removePushListener(PushListener<RcvType> pushListener);

    interface PushListener<RcvType extends e> {
        void onRcv(int serviceId, @NonNull RcvType rcv);
    }
}
