package com.tencent.falco.webview.basic_jsbridge;

import com.tencent.falco.webview.R;

/**
 * The loading and error layouts that pages opened by ui.openUrl get.
 */
public class UIPluginConfig {
    public int loadingView;
    public int errorView;

    public UIPluginConfig() {
        this(R.layout.layout_web_view_loading_on, R.layout.layout_web_view_loading_error);
    }

    public UIPluginConfig(int loadingView, int errorView) {
        this.loadingView = loadingView;
        this.errorView = errorView;
    }
}
