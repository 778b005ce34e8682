/*
 * Lays the given layout over the root view while a page loads. The view is inflated and added at
 * full size on the first onPageBegin, shown on each begin, and hidden on completion, error,
 * timeout or reset. onDestroy removes it from the root and drops the reference, so a later
 * onPageBegin would inflate and add a fresh one.
 */
package com.tencent.falco.webview.component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.okweb.framework.component.IComponent;
import com.tencent.okweb.framework.core.client.BaseWebClient;

/**
 * The app's loading layout over the page while it loads.
 */
public class FalcoWebLoadingView implements IComponent {
    private final int layout;
    private ViewGroup mRootView;
    private View mLoadingView;

    public FalcoWebLoadingView(int layout, ViewGroup viewGroup) {
        this.layout = layout;
        mRootView = viewGroup;
    }

    @Override
    public void setWebClient(BaseWebClient baseWebClient) {
    }

    @Override
    public void onBackPress() {
    }

    @Override
    public void onTitleChange(String title) {
    }

    @Override
    public void onPageBegin(boolean isReload) {
        if (mLoadingView == null) {
            // Inflated without a parent, so the full-size layout params given on the next line
            // apply.
            mLoadingView = LayoutInflater.from(mRootView.getContext()).inflate(layout, null, false);
            mRootView.addView(mLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageError(String failUrl, String errorInfo, boolean isFromWvClient) {
        hide();
    }

    @Override
    public void onPageComplete(boolean isReload) {
        hide();
    }

    @Override
    public void reset() {
        hide();
    }

    @Override
    public void onTimeout(String extra) {
        hide();
    }

    @Override
    public void onDestroy() {
        if (mRootView != null && mLoadingView != null) {
            mRootView.removeView(mLoadingView);
        }
        mLoadingView = null;
    }

    private void hide() {
        // Before the first onPageBegin there is no view, so hiding does nothing.
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }
}
