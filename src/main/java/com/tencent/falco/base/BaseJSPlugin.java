package com.tencent.falco.base;

import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;
import com.tencent.okweb.framework.core.client.BaseWebClient;
import com.tencent.okweb.framework.jsmodule.BaseJSModule;

import java.util.Map;

/**
 * A JS bridge module: jsbridge://module/action?callback=&seqid=&param= reaches
 * handleJsMethod(action, JsMethod), and the JsMethod answers the page.
 */
public abstract class BaseJSPlugin extends BaseJSModule {
    protected BaseWebAdapter mWebAdapter;

    public BaseJSPlugin(BaseWebClient webClient) {
        super(webClient);
        mWebAdapter = webClient == null ? null : webClient.getWebAdapter();
    }

    public abstract void handleJsMethod(String method, JsMethod jsMethod);

    public void onJsCreate() {
    }

    public void onJsDestroy() {
    }

    public String getName() {
        return null;
    }

    public void handleJSBridge(String action, Map<String, String> params) {
        handleJsMethod(action, new JsMethod(action, mWebClient, params));
    }
}
