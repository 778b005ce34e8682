/*
 * Inflates the configured title layout and adds it to the root view right away in the constructor.
 * The left area and main title are then looked up by the ids in WebTitleConfig each time they are
 * used. Only title changes, the left-button listener, hiding and destruction act, and the other
 * page callbacks do nothing. onDestroy removes the bar from the root view.
 */
package com.tencent.falco.webview.component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.falco.base.WebTitleConfig;
import com.tencent.okweb.framework.component.ITitle;
import com.tencent.okweb.framework.core.client.BaseWebClient;

/**
 * The page's title bar, built from the WebTitleConfig layout and ids; it shows the page's title.
 * A transparent bar lies over the page instead of above it.
 */
public class FalcoWebTitleView implements ITitle {
    private final WebTitleConfig mConfig;
    private final ViewGroup mRootView;
    private final View mTitleView;

    public FalcoWebTitleView(WebTitleConfig config, ViewGroup viewGroup, boolean transparent) {
        mConfig = config;
        mRootView = viewGroup;
        // Inflated against the root view for its layout params but not attached, since addView
        // follows below.
        mTitleView = LayoutInflater.from(viewGroup.getContext()).inflate(config.titleLayoutId, viewGroup, false);
        if (transparent) {
            // Zero is fully transparent black as an ARGB colour.
            mTitleView.setBackgroundColor(0);
        } else {
            mTitleView.setBackgroundColor(config.backgroundColorId);
        }
        viewGroup.addView(mTitleView);
    }

    @Override
    public void setLeftListener(View.OnClickListener listener) {
        // A layout without the left-area id is tolerated: the listener is simply not set.
        View left = mTitleView.findViewById(mConfig.leftAreaId);
        if (left != null) {
            left.setOnClickListener(listener);
        }
    }

    @Override
    public void hideLeftButton() {
        View left = mTitleView.findViewById(mConfig.leftAreaId);
        if (left != null) {
            left.setVisibility(View.GONE);
        }
    }

    @Override
    public void setWebClient(BaseWebClient baseWebClient) {
    }

    @Override
    public void onBackPress() {
    }

    @Override
    public void onTitleChange(String title) {
        View main = mTitleView.findViewById(mConfig.mainTitleId);
        // The title is set only when the view found is a TextView; otherwise it is ignored.
        if (main instanceof TextView) {
            ((TextView) main).setText(title);
        }
    }

    @Override
    public void onPageBegin(boolean isReload) {
    }

    @Override
    public void onPageError(String failUrl, String errorInfo, boolean isFromWvClient) {
    }

    @Override
    public void onPageComplete(boolean isReload) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void onTimeout(String extra) {
    }

    @Override
    public void onDestroy() {
        mRootView.removeView(mTitleView);
    }
}
