/*
 * Base web view of the container: the constructor installs the client from createOkWebClient and
 * tracks page loading through it, so checkJsFrameLoadFinish reflects the last start or complete
 * event. offlineLoadUrl rewrites the url, plants cookies, then hands it to a lazily made offline
 * package or loads it normally. Listeners and the JS module provider all go to that one client.
 */
package com.tencent.okweb.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.okweb.cookie.OkWebCookie;
import com.tencent.okweb.debug.DebugSetting;
import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;
import com.tencent.okweb.offline.IOfflinePackage;
import com.tencent.okweb.offline.OfflinePackageManager;
import com.tencent.okweb.webview.listeners.IReceivedError;
import com.tencent.okweb.webview.listeners.OnPageLoadingListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * The container's web view: its client comes from createOkWebClient, and offlineLoadUrl loads a
 * url through the app's url setting, cookies and offline packages.
 */
public abstract class BaseWebView extends WebView {

    protected IJsModuleProvider mJsModuleProvider;
    private final BaseWebViewClient mClient;
    private boolean mForbidGoBack;
    private boolean mPageLoaded;
    private IOfflinePackage mOfflinePackage;

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // createOkWebClient runs inside this constructor, before a subclass's own field
        // initializers, so an override must not depend on its fields.
        mClient = createOkWebClient();
        setWebViewClient(mClient);
        // Start clears the flag and complete sets it, so checkJsFrameLoadFinish is false from each
        // start until that page finishes.
        mClient.addOnPageLoadingListener(new OnPageLoadingListener() {
            @Override
            public void onLoadingPageStart() {
                mPageLoaded = false;
            }

            @Override
            public void onLoadingPageComplete() {
                mPageLoaded = true;
            }
        });
    }

    protected abstract BaseWebViewClient createOkWebClient();

    /**
     * Lets a subclass rewrite each url before it loads.
     */
    protected String loadUrlSetting(String url) {
        return url;
    }

    public void setForbidGoBack(boolean forbidGoBack) {
        mForbidGoBack = forbidGoBack;
    }

    @Override
    public boolean canGoBack() {
        // After setForbidGoBack(true), back navigation is reported as impossible even when history
        // exists.
        return !mForbidGoBack && super.canGoBack();
    }

    public void addIReceivedErrorListener(IReceivedError listener) {
        mClient.addIReceivedErrorListener(listener);
    }

    public void addOnPageLoadingListener(OnPageLoadingListener listener) {
        mClient.addOnPageLoadingListener(listener);
    }

    public void addChromeClientListener(WebChromeClient chromeClient) {
        // Null is ignored; otherwise the given client replaces the current chrome client.
        if (chromeClient != null) {
            setWebChromeClient(chromeClient);
        }
    }

    public void setJsModuleProvider(IJsModuleProvider provider) {
        mJsModuleProvider = provider;
        mClient.setJsModuleProvider(provider);
    }

    public void offlineLoadUrl(String url) {
        // The rewrite comes first so cookies and the offline check see the final url.
        url = loadUrlSetting(url);
        OkWebCookie cookie = OkWebManager.getInstance().getOkWebCookie();
        if (cookie != null) {
            cookie.plant(url);
        }
        if (!DebugSetting.sDisableOffline) {
            OfflinePackageManager manager = OkWebManager.getInstance().getOfflinePackageManager();
            // The package is made on the first load and attached to the client; if creation gave
            // null it is tried again on the next load.
            if (mOfflinePackage == null && manager != null) {
                mOfflinePackage = manager.createOfflinePackage(this);
                mClient.setOfflinePackage(mOfflinePackage);
            }
            if (mOfflinePackage != null && mOfflinePackage.isOfflineUrl(url)) {
                // An offline url is loaded by the package, and the plain loadUrl is skipped.
                mOfflinePackage.loadUrl(url);
                return;
            }
        }
        loadUrl(url);
    }

    /**
     * Whether the last page (the preloaded web frame) has finished loading.
     */
    public boolean checkJsFrameLoadFinish() {
        return mPageLoaded;
    }
}
