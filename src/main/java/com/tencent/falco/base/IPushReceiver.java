/*
 * Routes pushes to listeners. Each listener registers for a service id with the nano-protobuf
 * message class it expects, and receives that id plus a non-null message of that class.
 */
package com.tencent.falco.base;

import android.support.annotation.NonNull;

import com.google.protobuf.nano.MessageNano;

public interface IPushReceiver extends IService {
    
    <RcvType extends MessageNano> void addPushListener(int serviceId, Class<RcvType> rcvType, PushListener<RcvType> pushListener);

    <RcvType extends MessageNano> void removePushListener(PushListener<RcvType> pushListener);

    interface PushListener<RcvType extends MessageNano> {
        void onRcv(int serviceId, @NonNull RcvType rcv);
    }
}
