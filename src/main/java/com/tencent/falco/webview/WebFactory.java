package com.tencent.falco.webview;

import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;
import com.tencent.okweb.framework.core.adapter.IFactory;
import com.tencent.okweb.webview.adapter.WebViewAdapter;

/**
 * Pages are shown in web views (React Native pages are not supported in this build).
 */
class WebFactory implements IFactory {
    @Override
    public BaseWebAdapter getWebAdapter(String url) {
        return new WebViewAdapter();
    }
}
