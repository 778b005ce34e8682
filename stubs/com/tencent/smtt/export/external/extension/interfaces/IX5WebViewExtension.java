// Stand-in for the Tencent X5 web SDK (TBS, com.tencent.smtt), which no registry serves: it hands on to
// android.webkit. The extra controls of the X5 core, which is not installed here, so
// WebView.getX5WebViewExtension() is null.
package com.tencent.smtt.export.external.extension.interfaces;

public interface IX5WebViewExtension {
    void setHorizontalScrollBarEnabled(boolean enabled);

    void setVerticalScrollBarEnabled(boolean enabled);
}
