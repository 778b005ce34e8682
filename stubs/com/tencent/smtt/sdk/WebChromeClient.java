// Stand-in for the Tencent X5 web SDK (TBS, com.tencent.smtt), which no registry serves: it hands on to
// android.webkit. What the app learns of a page's title and file choosing.
package com.tencent.smtt.sdk;

import android.net.Uri;

public class WebChromeClient {

    public void onReceivedTitle(WebView view, String title) {
    }

    /** The file chooser of old platforms; the system WebView asks onShowFileChooser. */
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        callback.onReceiveValue(null);
    }

    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return false;
    }

    public void getVisitedHistory(ValueCallback<String[]> callback) {
    }

    public abstract static class FileChooserParams {
    }
}
