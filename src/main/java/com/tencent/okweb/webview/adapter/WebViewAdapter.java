/*
 * Forwards the host's lifecycle, back and key events, refresh and JS provider to a single
 * WebViewBinding. Each call checks for the binding, so before createBinding has run they do
 * nothing or return false or null.
 */
package com.tencent.okweb.webview.adapter;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.tencent.okweb.framework.binding.IBinding;
import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;

/**
 * Shows a page in a web view: the host's lifecycle goes to the web view through its binding.
 */
public class WebViewAdapter extends BaseWebAdapter {
    private WebViewBinding mBinding;

    @Override
    public IBinding createBinding(String data) {
        // One binding per adapter: later calls return the same one and ignore data.
        if (mBinding == null) {
            mBinding = new WebViewBinding();
        }
        return mBinding;
    }

    /**
     * The page becomes visible: its web view goes into the host's container.
     */
    @Override
    public void onActivityCreate(Activity activity) {
        // The base adapter's create logic runs before the web view is added.
        super.onActivityCreate(activity);
        if (mBinding != null) {
            mBinding.addWebView();
        }
    }

    @Override
    public void onActivityResume() {
        if (mBinding != null) {
            mBinding.onResume();
        }
    }

    @Override
    public void onActivityPause() {
        if (mBinding != null) {
            mBinding.onPause();
        }
    }

    @Override
    public void onActivityDestroy() {
        // Base cleanup runs first, then the binding is destroyed.
        super.onActivityDestroy();
        if (mBinding != null) {
            mBinding.onDestroy();
        }
    }

    @Override
    public void onDestroyWithoutWeb() {
        if (mBinding != null) {
            mBinding.onDestroyWithoutWeb();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Without a binding this is false, leaving the back press to the host.
        return mBinding != null && mBinding.canProcessBackPress();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes the key code with the adapter's back key callback; false without a binding.
        return mBinding != null && mBinding.onKeyDown(keyCode, getBackKeyCallBack());
    }

    @Override
    public View getRefreshWebParent() {
        return mBinding == null ? null : mBinding.getRefreshParent();
    }

    @Override
    public void refreshPage(String url) {
        if (mBinding != null) {
            mBinding.refresh(url);
        }
    }

    @Override
    public void bindJSModuleProvider(IJsModuleProvider provider) {
        if (mBinding != null) {
            mBinding.setJSModuleProvider(provider);
        }
    }
}
