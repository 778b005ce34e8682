package com.tencent.falco.base;

import android.support.annotation.NonNull;

import com.google.c.a.e;

public interface IRequestListener {


    void addRequestListener(RequestListener requestListener);

    void removeRequestListener(RequestListener requestListener);

    interface RequestListener {

        /**
         * req is annotated non-null in every callback, and errObj is too.
         */
        void onSucceed(int serviceId, int cmdId, @NonNull e req);

        void onFail(int serviceId, int cmdId, @NonNull e req, @NonNull RequestError errObj);

    }

    /**
     * Adds hooks before and after sending; a plain RequestListener gets only the outcome.
     */
    interface FullRequestListener extends RequestListener {

        void onBeforeSend(int serviceId, int cmdId, @NonNull e req);

        void onAfterSend(int serviceId, int cmdId, @NonNull e req);

    }
}
