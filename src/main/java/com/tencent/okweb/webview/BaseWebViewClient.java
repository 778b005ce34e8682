/*
 * Loads resources from an optional offline package, passes page start, page finish and error
 * events to registered listeners, and wipes the back history after the first page finishes
 * loading. Package-private setters wire in the offline package, the JS module provider and the
 * listeners before any events arrive. resetNeedClearHistory arms the history wipe again for the
 * next load. clear() drops the web view, the JS module provider and every listener, but leaves the
 * offline package in place.
 */
package com.tencent.okweb.webview;

import android.graphics.Bitmap;
import android.support.annotation.CallSuper;

import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;
import com.tencent.okweb.offline.IOfflinePackage;
import com.tencent.okweb.utils.OkWebLog;
import com.tencent.okweb.webview.listeners.IReceivedError;
import com.tencent.okweb.webview.listeners.OnPageLoadingListener;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public abstract class BaseWebViewClient extends WebViewClient {
    private static final String TAG = "DefaultWebViewClient";

    protected BaseWebView mWebView;

    protected IJsModuleProvider mJsModuleProvider;
    protected IOfflinePackage mOfflinePackage;

    //清空页面栈的开关
    private boolean needClearHistory = true;
    /**
     * Listeners are called in the order they were added. Nothing stops the same listener being
     * added twice, in which case it is called twice.
     */
    private ArrayList<OnPageLoadingListener> mOnPageLoadingListeners = new ArrayList<>();
    private ArrayList<IReceivedError> mURLReceivedErrors = new ArrayList<>();

    /**
     * 构造函数
     */
    public BaseWebViewClient(BaseWebView webView) {
        super();
        mWebView = webView;
    }

    final void setOfflinePackage(IOfflinePackage offlinePackage) {
        mOfflinePackage = offlinePackage;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        OkWebLog.i(TAG, "shouldOverrideUrlLoading url = " + url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * A page's resources come from its offline package when that has them, else from the network.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // When a package is set, the base class is never consulted, so whatever the package
        // returns is used as the response.
        return mOfflinePackage != null ? mOfflinePackage.interceptRequest(url) : super.shouldInterceptRequest(view, url);
    }

    @CallSuper
    @Override
    public void onReceivedError(WebView webView, int i, String s, String s1) {
        super.onReceivedError(webView, i, s, s1);
        // Runs after the base handling, and each listener receives the three error values exactly
        // as they arrived.
        for (IReceivedError e : mURLReceivedErrors) {
            e.onReceivedErr(i, s, s1);
        }
    }

    @CallSuper
    @Override
    public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
        super.onPageStarted(webView, s, bitmap);
        for (OnPageLoadingListener l : mOnPageLoadingListeners) {
            l.onLoadingPageStart();
        }
    }

    @CallSuper
    @Override
    public void onPageFinished(WebView webView, String s) {
        super.onPageFinished(webView, s);
        // The flag is cleared before clearHistory, so a later finish in the same load does not
        // clear history again. Clearing removes the entries before the current page, so the back
        // button cannot return to earlier loads.
        if (needClearHistory) {
            needClearHistory = false;
            webView.clearHistory();
        }
        for (OnPageLoadingListener l : mOnPageLoadingListeners) {
            l.onLoadingPageComplete();
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // Used only for logging. Without a chrome client nothing happens beyond the base call.
        WebChromeClient chromeClient = view.getWebChromeClient();
        if (chromeClient != null) {
            chromeClient.getVisitedHistory(new ValueCallback<String[]>() {
                @Override
                public void onReceiveValue(String[] strings) {
                    int length = strings.length;
                    for (int i = 0; i < length; i++) {
                        OkWebLog.i(TAG, "doUpdateVisitedHistory url = " + strings[i]);
                    }
                }
            });
        }
    }

    final void setJsModuleProvider(IJsModuleProvider provider) {
        this.mJsModuleProvider = provider;
    }

    final void addIReceivedErrorListener(IReceivedError listener) {
        // Null listeners are dropped here, so the dispatch loops never meet a null.
        if (listener != null) {
            mURLReceivedErrors.add(listener);
        }
    }

    final void addOnPageLoadingListener(OnPageLoadingListener listener) {
        if (listener != null) {
            mOnPageLoadingListeners.add(listener);
        }
    }

    void resetNeedClearHistory() {
        needClearHistory = true;
    }

    /**
     * After this call, any further page or error events reach no listeners.
     */
    public void clear() {
        mWebView = null;
        mJsModuleProvider = null;
        mURLReceivedErrors.clear();
        mOnPageLoadingListeners.clear();
    }
}
