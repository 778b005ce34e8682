/*
 * Builds its component list from the config in this order: loading view, error view, title. The
 * page-start, page-complete and received-error listeners and the chrome client it hands out fan
 * each event to every component. Each listener then publishes a state on its Observable.
 */
package com.tencent.okweb.framework.core.ui;

import com.tencent.okweb.framework.component.IComponent;
import com.tencent.okweb.framework.config.WebConfig;
import com.tencent.okweb.framework.core.client.BaseWebClient;
import com.tencent.okweb.webview.listeners.IReceivedError;
import com.tencent.okweb.webview.listeners.OnPageLoadingListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Drives the page's loading, error and title components from the page's load events, and tells
 * the load-state observers: 0 started, 1 finished, 2 failed.
 */
public class WebUiController {
    private final WebConfig mConfig;
    private final String mUrl;
    private final List<IComponent> mComponents = new ArrayList<>();
    private final LoadState mLoadState = new LoadState();
    /**
     * True between a received error and the next page start, so a failed load is not also reported
     * as finished.
     */
    private boolean mError;

    private static class LoadState extends Observable {
        void set(int state) {
            setChanged();
            notifyObservers(state);
        }
    }

    public WebUiController(WebConfig config, String url) {
        mConfig = config;
        mUrl = url;
        if (config != null) {
            // A custom view is kept only when its flag is on; the title needs no flag.
            if (config.getNeedLoading() && config.getCustomLoadingView() != null) {
                mComponents.add(config.getCustomLoadingView());
            }
            if (config.getNeedErrorView() && config.getCustomErrorView() != null) {
                mComponents.add(config.getCustomErrorView());
            }
            if (config.getTitle() != null) {
                mComponents.add(config.getTitle());
            }
        }
    }

    public WebConfig getConfig() {
        return mConfig;
    }

    public void setWebClient(BaseWebClient client) {
        for (IComponent c : mComponents) {
            c.setWebClient(client);
        }
    }

    public void addLoadStateObserver(java.util.Observer observer) {
        mLoadState.addObserver(observer);
    }

    public void showLoading() {
        // Only the loading view is told, not the error view or title, and no state is published.
        if (mConfig != null && mConfig.getCustomLoadingView() != null && mConfig.getNeedLoading()) {
            mConfig.getCustomLoadingView().onPageBegin(false);
        }
    }

    /**
     * Called when the page says it is ready (ui.stoploading).
     */
    public void hideLoading() {
        // Unlike showLoading, needLoading is not checked here, so the custom loading view gets
        // onPageComplete even when it was never added as a component.
        if (mConfig != null && mConfig.getCustomLoadingView() != null) {
            mConfig.getCustomLoadingView().onPageComplete(false);
        }
    }

    public void showErrorView(String msg) {
        for (IComponent c : mComponents) {
            // Passes false as the last flag, where the received-error listener passes true. It
            // also leaves mError unset, so a later page complete still publishes 1.
            c.onPageError(mUrl, msg, false);
        }
        mLoadState.set(2);
    }

    public void destroy() {
        for (IComponent c : mComponents) {
            c.onDestroy();
        }
        mComponents.clear();
        // Observers are removed too, so nothing is published after destroy.
        mLoadState.deleteObservers();
    }

    public IReceivedError getReceiveErrorListener() {
        return (errorCode, description, failingUrl) -> {
            // Set before the fan-out so that a page complete following this error knows the load
            // failed.
            mError = true;
            for (IComponent c : mComponents) {
                c.onPageError(failingUrl, description, true);
            }
            mLoadState.set(2);
        };
    }

    public OnPageLoadingListener getLoadingPageListener() {
        return new OnPageLoadingListener() {
            @Override
            public void onLoadingPageStart() {
                // A new load clears the previous load's failure.
                mError = false;
                for (IComponent c : mComponents) {
                    c.onPageBegin(false);
                }
                mLoadState.set(0);
            }

            @Override
            public void onLoadingPageComplete() {
                for (IComponent c : mComponents) {
                    // With hideLoadingByWeb the page itself hides the loading view.
                    if (c == mConfig.getCustomLoadingView() && mConfig.getHideLoadingByWeb()) {
                        continue;
                    }
                    c.onPageComplete(false);
                }
                // Example: start, error, then complete publishes 0 and 2 but no 1.
                if (!mError) {
                    mLoadState.set(1);
                }
            }
        };
    }

    public WebChromeClient getChromeClientListener() {
        return new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Title changes reach every component, not only the title bar.
                for (IComponent c : mComponents) {
                    c.onTitleChange(title);
                }
            }
        };
    }
}
