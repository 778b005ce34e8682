/*
 * Shows a full-size error view inside a given container when the web page fails or times out, and
 * hides it when a new page begins or one completes without error. The view is inflated on the
 * first failure, added to the container with match-parent size, and reused after that. Tapping it
 * asks the client passed to setWebClient to refresh the page. onDestroy removes the view from the
 * container and drops the client reference.
 */
package com.tencent.falco.webview.component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.okweb.framework.component.IComponent;
import com.tencent.okweb.framework.core.client.BaseWebClient;

/**
 *  管理网络错误默认的展示，以免出现浏览器官方默认的样式
 */
public class FalcoWebErrorView implements IComponent{

    private BaseWebClient mBaseWebClient = null;
    /**
     * Set by onPageError and cleared by onPageBegin, so a completion event after a failure leaves
     * the error view showing.
     */
    private boolean mIsError = false;

    private int layout;
    private ViewGroup mRootView;
    private View mErrorView;

    public FalcoWebErrorView(int layout, ViewGroup viewGroup) {
        mRootView = viewGroup;
        this.layout = layout;
    }

    @Override
    public void setWebClient(BaseWebClient baseWebClient) {
        mBaseWebClient = baseWebClient;
    }

    @Override
    public void onBackPress() {

    }

    @Override
    public void onTitleChange(String title) {

    }

    @Override
    public void onPageBegin(boolean isReload) {
        mIsError = false;
        if (null != mErrorView) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageError(String failUrl, String errorInfo, boolean isFromWvClient) {
        mIsError = true;
        onPageError();
    }

    @Override
    public void onPageComplete(boolean isReload) {
        if (!mIsError && null != mErrorView) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void onTimeout(String extra) {
        onPageError();
    }

    @Override
    public void onDestroy() {
        mBaseWebClient = null;
        if (null != mRootView && mErrorView != null) {
            mRootView.removeView(mErrorView);
        }
    }

    private void onPageError() {
        if (null == mErrorView) {
            // With a null parent and attachToRoot false, inflate returns the layout's root
            // unattached, and the next lines add it explicitly; mRootView must be non-null here.
            mErrorView = LayoutInflater.from(mRootView.getContext()).inflate(layout, null, false);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mRootView.addView(mErrorView, layoutParams);
            mErrorView.setOnClickListener(v -> {
                if (null != mBaseWebClient) {
                    mBaseWebClient.refreshPage(true);
                }
            });
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

}
