/*
 * Contract for the layout around a page's view: it swaps the content view, turns pull-to-refresh
 * on or off, starts or stops it, and reports refreshes to its listener.
 */
package com.tencent.okweb.framework.widget;

import android.view.View;

/**
 * A pull-to-refresh layout that holds the page's view.
 */
public interface IWebRefreshParent {
    void removeContentView();

    void addContentView(View contentView);

    void setEnableRefresh(boolean enable);

    void startRefresh();

    void stopRefresh();

    void setRefreshListener(RefreshListener listener);

    void setInterceptHorizonScroll(boolean intercept);

    interface RefreshListener {
        <T extends View> void onRefresh(T view);
    }
}
