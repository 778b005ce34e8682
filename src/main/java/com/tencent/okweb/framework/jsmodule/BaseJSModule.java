package com.tencent.okweb.framework.jsmodule;

import com.tencent.okweb.framework.core.client.BaseWebClient;

/**
 * A native module that the page's JS calls by name.
 */
public abstract class BaseJSModule {
    protected BaseWebClient mWebClient;

    public BaseJSModule(BaseWebClient webClient) {
        mWebClient = webClient;
    }
}
