/*
 * Binds one web view to a host container. It can wrap the container in a refresh layout from a
 * helper proxy, takes the web view from a load strategy, applies UI config, and puts the view into
 * the container. It also routes back presses, refreshes and visibility events, sending the last of
 * these to the page through a JS sender built for each bound web view. A usual order is
 * bindWebParent, bindWebInstance, setting, then addWebView, which sets isAttached; once that is
 * set, further bindWebInstance calls are ignored. Both destroy paths drop the sender, container
 * and view and end with OkWebThread.clear keyed on this binding.
 */
package com.tencent.okweb.webview.adapter;

import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.okweb.framework.binding.IBinding;
import com.tencent.okweb.framework.binding.IBindingProxy;
import com.tencent.okweb.framework.calljs.IJsSender;
import com.tencent.okweb.framework.calljs.JsCallBean;
import com.tencent.okweb.framework.config.WebConfig;
import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.okweb.framework.core.ui.WebUiController;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;
import com.tencent.okweb.framework.loadstrategy.IStrategy;
import com.tencent.okweb.framework.widget.IWebRefreshParent;
import com.tencent.okweb.thread.OkWebThread;
import com.tencent.okweb.utils.OkWebLog;
import com.tencent.okweb.utils.OkWebNetUtil;
import com.tencent.okweb.utils.OkWebUtil;
import com.tencent.okweb.webview.BaseWebView;
import com.tencent.okweb.webview.binding.DefaultWebViewHelper;
import com.tencent.okweb.webview.binding.IWebViewBindingProxy;
import com.tencent.okweb.webview.js.WebJsSender;
import com.tencent.okweb.webview.strategy.WebViewStrategy;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;

import java.util.HashMap;

class WebViewBinding implements IBinding, OkWebThread.HandlerKey {

    private static final String TAG = "WebClient|WebViewBinding";
    /**
     * True only after addWebView has placed the web view; cleared on every new bind and on both
     * destroy paths.
     */
    private boolean isAttached = false;

    private IWebViewBindingProxy mHelperProxy;
    private ViewGroup mContainer;
    private BaseWebView mWebView;
    private IWebRefreshParent.RefreshListener mTempRefreshListener;
    private WebJsSender mWebJsSender;

    WebViewBinding() {
        // At construction the field is still null, so a default helper is always installed;
        // bindProxy can replace it later.
        if (mHelperProxy == null) {
            mHelperProxy = new DefaultWebViewHelper();
        }
    }

    @Override
    public IJsSender getJsSender() {
        return mWebJsSender;
    }

    @Override
    public void bindWebParent(@NonNull ViewGroup container, boolean needRefreshLayout) {
        mContainer = container;
        // With a refresh layout the container is emptied and the layout becomes the new container,
        // so addWebView later puts the web view inside it. If the helper returns something that is
        // not a View, the original container is kept, already emptied.
        if (needRefreshLayout) {
            mContainer.removeAllViews();
            IWebRefreshParent refreshLayout = mHelperProxy.createRefreshLayout();
            if (refreshLayout instanceof View) {
                refreshLayout.setInterceptHorizonScroll(true);
                mContainer.addView((View) refreshLayout);
                mContainer = (ViewGroup) refreshLayout;
            }
        }
    }

    @Override
    public void bindWebInstance(@NonNull IStrategy strategy, boolean hasTransparent) {
        // Only a WebViewStrategy can supply a web view; any other strategy leaves the binding
        // unchanged.
        if (!(strategy instanceof WebViewStrategy)) {
            OkWebLog.e(TAG, "bindWebInstance: has attach WebView, return");
            return;
        }
        if (isAttached) {
            OkWebLog.i(TAG, "bindWebInstance: has attach WebView, return");
            return;
        }
        BaseWebView webView = ((WebViewStrategy) strategy).getWebView();
        // Rebinding the same instance does nothing. Binding a different one first runs onDestroy,
        // which also nulls the helper proxy and container, so bindProxy and bindWebParent must run
        // again before setting and addWebView do their full work.
        if (webView != null && mWebView == webView) {
            OkWebLog.i(TAG, "bindWebInstance: has bind WebView, return");
            return;
        }
        if (mWebView != null) {
            onDestroy();
        }
        isAttached = false;
        mWebView = webView;
        // A new sender is made even when the strategy gave a null web view.
        mWebJsSender = new WebJsSender(mWebView);
        if (mWebView != null && hasTransparent) {
            //让WebView设置为透明
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void bindProxy(IBindingProxy proxy) {
        if (!(proxy instanceof IWebViewBindingProxy)) {
            return;
        }
        if (mHelperProxy == proxy) {
            return;
        }
        mHelperProxy = (IWebViewBindingProxy) proxy;
    }

    @Override
    public void setting(WebUiController controller) {
        if (mWebView == null || controller == null) {
            OkWebLog.w(TAG, "setting: return");
            return;
        }
        WebConfig config = controller.getConfig();
        IX5WebViewExtension x5 = mWebView.getX5WebViewExtension();
        // The layer type is only set for the system engine; when the X5 extension is present its
        // own rendering is left alone. A missing config falls to the software layer, and the layer
        // is changed only when it differs.
        if (x5 == null) {//不是X5内核
            if (config != null && config.getNeedHardwareAcceleration()) {//硬件加速
                if (mWebView.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            } else {
                if (mWebView.getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        }
        // A missing config forbids going back by default.
        mWebView.setForbidGoBack(config == null || config.getForbidGoBack());
        mWebView.addIReceivedErrorListener(controller.getReceiveErrorListener());
        mWebView.addOnPageLoadingListener(controller.getLoadingPageListener());
        mWebView.addChromeClientListener(controller.getChromeClientListener());
        // The helper is null after onDestroy, so extra initialization is skipped then.
        if (mHelperProxy != null) {
            mHelperProxy.initWebViewExtra(mWebView);
        }
    }

    void onPause() {
        if (mWebView == null) {
            return;
        }
        mWebView.onPause();
    }

    void onResume() {
        if (mWebView == null) {
            return;
        }
        mWebView.onResume();
    }

    void onDestroy() {
        // The sender is destroyed before the web view it wraps, and the refresh spinner is stopped
        // while the container is still known.
        if(mWebJsSender != null){
            mWebJsSender.destroy();
        }
        mWebJsSender = null;
        if (mContainer instanceof IWebRefreshParent) {
            ((IWebRefreshParent) mContainer).stopRefresh();
        }
        mTempRefreshListener = null;
        OkWebUtil.destroyWebView(mWebView);
        isAttached = false;
        mWebView = null;
        mHelperProxy = null;
        mContainer = null;
        OkWebThread.clear(this);
    }

    void onDestroyWithoutWeb() {
        if(mWebJsSender != null){
            mWebJsSender.destroy();
        }
        mWebJsSender = null;
        if (mContainer instanceof IWebRefreshParent) {
            ((IWebRefreshParent) mContainer).stopRefresh();
        }
        mTempRefreshListener = null;

        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearCache(false);
            // Stepping back through all history and then loading a blank page leaves the view
            // showing nothing from this session before its history is cleared.
            while (mWebView.canGoBack()) {
                mWebView.goBack();
            }
            mWebView.loadUrl("about:blank");
            mWebView.setWebChromeClient(null);
            mWebView.clearHistory();
        }
        // Unlike onDestroy, the view is only removed from its parent and not destroyed, and the
        // helper proxy is kept.
        OkWebUtil.removeWebView(mWebView);
        isAttached = false;
        mWebView = null;
        mContainer = null;
        OkWebThread.clear(this);
    }

    /**
     * True means the web view used the press to go back one page; false leaves the press to the
     * caller.
     */
    boolean canProcessBackPress() {
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        return false;
    }

    boolean onKeyDown(int keyCode, String callback) {
        // With a JS callback name and a web view, the page is told through that callback and the
        // press counts as handled, even when no sender is bound. Without a callback or a web view
        // the press is not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (TextUtils.isEmpty(callback)) {
                return false;
            }
            if (mWebView != null) {
                final JsCallBean jsCallBean = new JsCallBean();
                jsCallBean.mCallback = callback;
                jsCallBean.mCallIndex = null;
                jsCallBean.mResultMap = null;
                jsCallBean.mRemoteCallTimestamp = System.currentTimeMillis();
                jsCallBean.mErrorCode = 0;
                jsCallBean.isUseOldFunc = true;
                if(mWebJsSender != null){
                    mWebJsSender.notifyJs(jsCallBean);
                }
                return true;
            }
        }
        return false;
    }

    void addWebView() {
        if (mContainer == null) {
            OkWebLog.i(TAG, "addWebView: web container is null");
            return;
        }
        if (mWebView == null) {
            OkWebLog.i(TAG, "addWebView: WebView is null, create it");
            // A missing web view is created through the manager's web view pool.
            mWebView = OkWebManager.getInstance().getWebViewPool().createWebView();
        }
        // The view is first detached from any old parent, since a view can have only one. Its
        // MutableContextWrapper base is then switched to the container's context, so the view runs
        // under the current host.
        OkWebUtil.removeWebView(mWebView);
        if (mWebView != null && mWebView.getContext() instanceof MutableContextWrapper) {
            MutableContextWrapper mutableContextWrapper = (MutableContextWrapper) mWebView.getContext();
            mutableContextWrapper.setBaseContext(mContainer.getContext());
        }
        if(mWebView != null){
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Inside a refresh layout, pull-to-refresh stays off unless a listener was stored
            // earlier by registerTempRefreshListener. That listener is used once and then cleared.
            if (mContainer instanceof IWebRefreshParent) {
                ((IWebRefreshParent) mContainer).setEnableRefresh(false);
                ((IWebRefreshParent) mContainer).addContentView(mWebView);
                if (mTempRefreshListener != null) {
                    ((IWebRefreshParent) mContainer).setEnableRefresh(true);
                    ((IWebRefreshParent) mContainer).setRefreshListener(mTempRefreshListener);
                }
            } else {
                mContainer.addView(mWebView);
            }
            mTempRefreshListener = null;
            isAttached = true;
        }
    }

    BaseWebView getWebView() {
        return mWebView;
    }

    View getRefreshParent() {
        if (mWebView == null) {
            return null;
        }
        // Returns the direct parent only when it is a refresh layout, otherwise null.
        ViewGroup parent = (ViewGroup) mWebView.getParent();
        if (parent instanceof IWebRefreshParent) {
            return parent;
        }
        return null;
    }

    void setJSModuleProvider(IJsModuleProvider provider) {
        if (mWebView != null) {
            mWebView.setJsModuleProvider(provider);
        }
    }

    /**
     * 刷新
     */
    void refresh(String url) {
        // Does nothing when offline or with no web view; a given URL goes through offlineLoadUrl,
        // while a null URL reloads the current page.
        boolean isNetworkAvailable = OkWebNetUtil.isNetworkAvailable(OkWebManager.getInstance().getApplication().getApplicationContext());
        if (isNetworkAvailable && mWebView != null) {
            if (url != null) {
                mWebView.offlineLoadUrl(url);
            } else {
                mWebView.reload();
            }
        }
    }

    void notifyVisibleChange(int state, String func) {
        // Sends the state under the key "state" to the named JS function; for example, state 1
        // gives a result map of state=1. The call is dropped when no sender is bound.
        HashMap<String, Object> result = new HashMap<>();
        result.put("state", state);

        JsCallBean jsCallBean = new JsCallBean();
        jsCallBean.mCallback = func;
        jsCallBean.mCallIndex = null;
        jsCallBean.mResultMap = result;
        jsCallBean.mErrorCode = 0;
        jsCallBean.mRemoteCallTimestamp = System.currentTimeMillis();
        jsCallBean.isUseOldFunc = true;
        if(mWebJsSender != null){
            mWebJsSender.notifyJs(jsCallBean);
        }
    }

    /**
     * Held until the next addWebView into a refresh layout, and dropped by either destroy path.
     */
    void registerTempRefreshListener(IWebRefreshParent.RefreshListener listener) {
        mTempRefreshListener = listener;
    }

    boolean isHasParent() {
        return mWebView != null && mWebView.getParent() != null;
    }
}
