/*
 * Registry for observers of nano-protobuf requests, which are identified by service id and command
 * id.
 */
package com.tencent.falco.base;

import android.support.annotation.NonNull;

import com.google.protobuf.nano.MessageNano;

public interface IRequestListener {


    void addRequestListener(RequestListener requestListener);

    void removeRequestListener(RequestListener requestListener);

    interface RequestListener {

        void onSucceed(int serviceId, int cmdId, @NonNull MessageNano req);

        void onFail(int serviceId, int cmdId, @NonNull MessageNano req, @NonNull RequestError errObj);

    }

    /**
     * Adds hooks before and after the send to the success and failure callbacks. Plain
     * RequestListener observers see only the outcome.
     */
    interface FullRequestListener extends RequestListener {

        void onBeforeSend(int serviceId, int cmdId, @NonNull MessageNano req);

        void onAfterSend(int serviceId, int cmdId, @NonNull MessageNano req);

    }
}
