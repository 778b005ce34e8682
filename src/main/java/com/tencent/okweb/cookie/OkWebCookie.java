/*
 * Wraps another ICookie and forwards plant and getCookie to it; with a null delegate, plant does
 * nothing and getCookie returns null.
 */
package com.tencent.okweb.cookie;

import android.support.annotation.NonNull;

public class OkWebCookie implements ICookie {

    private ICookie mProxy;

    public OkWebCookie(@NonNull ICookie cookie) {
        mProxy = cookie;
    }

    @Override
    public void plant(String host) {
        if (mProxy != null) {
            mProxy.plant(host);
        }
    }

    @Override
    public String getCookie() {
        if (mProxy != null) {
            return mProxy.getCookie();
        }
        return null;
    }
}
