/*
 * Delays creating a web client until a process-wide ready flag is set by setInited. start either
 * builds and attaches a BaseWebClient right away or adds this container to a static waiting list,
 * and loadUrl either loads the URL or keeps it as a pending URL. setInited replays every queued
 * start and its pending URL. stop destroys the client and removes this container's queued entries.
 * callJs delivers events to JavaScript callbacks the page has registered by event type.
 */
package com.tencent.falco.webview;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.webview.react.adapter.ReactNativeAdapter;
import com.tencent.falco.webview.react.strategy.ReactStrategy;
import com.tencent.falco.webview.widget.pullrefresh.FalcoWebPullRefreshLayout;
import com.tencent.okweb.framework.binding.BindingProxyCreator;
import com.tencent.okweb.framework.calljs.JSCallDispatcher;
import com.tencent.okweb.framework.component.ITitle;
import com.tencent.okweb.framework.core.client.BaseWebClient;
import com.tencent.okweb.framework.core.client.WebBuilder;
import com.tencent.okweb.framework.core.ui.IWebParentProxy;
import com.tencent.okweb.framework.widget.IWebRefreshParent;
import com.tencent.okweb.webview.BaseWebView;
import com.tencent.okweb.webview.adapter.WebViewAdapter;
import com.tencent.okweb.webview.binding.IWebViewBindingProxy;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

class FalcoWebContainer implements IWebViewService.IWebContainer {

    private BaseWebClient mWebClient;
    /**
     * The last load state reported by the observer in start: 0 is start, 1 is end and 2 is
     * failure.
     */
    private int mState;
    private final Logger mLogger = LoggerFactory.getLogger("FalcoWebContainer");
    /**
     * An empty string means no pending URL. Only the most recent URL requested before the client
     * is ready is kept.
     */
    private String mWantedLoadUrl = "";
    /**
     * Both statics are shared by all containers in the process. The flag is set by setInited and
     * is never reset in this class.
     */
    private static boolean sIsInited = false;
    /**
     * Start requests made before setInited, in arrival order. Each entry is removed either when
     * setInited replays it or when its container stops.
     */
    private static List<WaitingWeb> sWaitingStartWeb = new ArrayList<>();

    private ViewGroup mContainer;

    FalcoWebContainer(ViewGroup container) {
        mContainer = container;
    }

    /**
     * Records the arguments of a start call that arrived too early, so setInited can repeat that
     * call on the right container.
     */
    private class WaitingWeb {
        final String url;
        final FalcoWebContainer webContainer;
        final IWebParentProxy webParentProxy;

        WaitingWeb(final String url, final IWebParentProxy webParentProxy, final FalcoWebContainer webContainer) {
            this.url = url;
            this.webContainer = webContainer;
            this.webParentProxy = webParentProxy;
        }
    }

    /**
     * The flag is set before the loop so that each replayed start takes the immediate branch.
     * Otherwise start would add to the list while it is being iterated.
     */
    static void setInited() {
        sIsInited = true;
        for (WaitingWeb web : sWaitingStartWeb) {
            FalcoWebContainer container = web.webContainer;
            container.start(web.url, web.webParentProxy);
            // start normally uses and clears the pending URL itself, so this branch runs only when
            // the URL is still set, for example after start closed the page because no adapter was
            // found.
            if (!TextUtils.isEmpty(container.mWantedLoadUrl)) {
                container.loadUrl(container.mWantedLoadUrl);
            }
        }
        // Cleared after the loop, so each queued request is replayed exactly once.
        sWaitingStartWeb.clear();
    }

    @Override
    public void loadUrl(String url) {
        // Both conditions are required. Example: loadUrl("a") and then loadUrl("b") before setup
        // finishes keeps only "b", which is loaded once start builds the client.
        if (mWebClient != null && sIsInited) {
            mWebClient.loadUrl(url);
        } else {
            mWantedLoadUrl = url;
        }
    }

    @Override
    public void start(final String url, final IWebParentProxy webParentProxy) {
        if (sIsInited) {
            mWebClient = WebBuilder.with(url, webParentProxy)
                    .setBindingProxyCreator(setBindingProxyCreator())
                    .setJSModuleRegistry(null)
                    .setStrategyCreator(adapter -> {
                        // A React Native adapter gets a ReactStrategy, and every other adapter
                        // gets a FalcoWebStrategy for the same URL.
                        if (adapter instanceof WebViewAdapter) {
                            return new FalcoWebStrategy(null, url);
                        } else if (adapter instanceof ReactNativeAdapter) {
                            return new ReactStrategy(adapter);
                        } else {
                            return new FalcoWebStrategy(null, url);
                        }
                    })
                    .enableConcurrentLoad(false)
                    .enablePreloadJsFrame(false).build();
            // Without an adapter the page is closed and the method returns before the observer is
            // registered and before the client is attached, although mWebClient remains assigned.
            if (mWebClient.getWebAdapter() == null) {
                webParentProxy.closeCurrentPage();
                return;
            }
            // The observer delivers the state as an Object, so it is cast to int before the
            // switch.
            mWebClient.registerLoadStateObserver((observable, state) -> {
                mState = (int) state;
                switch (mState) {
                    case 0:
                        mLogger.info("load start");
                        break;
                    case 1:
                        mLogger.info("load end");
                        break;
                    case 2:
                        mLogger.info("load fail");
                        break;
                    default:
                        mLogger.error("unState");
                        break;
                }
            });
            // Attaches the client using the container as the web view host and the container's
            // parent as the outer view group.
            mWebClient.onCreate((ViewGroup) mContainer.getParent(), mContainer);
            mWebClient.getWebAdapter().onActivityResume();
            ITitle baseTitle = mWebClient.getWebConfig().getTitle();
            if (baseTitle != null) {
                // The title's left button closes the web page through the parent proxy that start
                // received.
                baseTitle.setLeftListener(v -> mWebClient.getParentProxy().closeCurrentWebPage());
            }
            // Loads the URL stored by an earlier loadUrl call and clears it so it is not loaded
            // again.
            if (!TextUtils.isEmpty(mWantedLoadUrl)) {
                mWebClient.loadUrl(mWantedLoadUrl);
                mWantedLoadUrl = "";
            }
        } else {
            mLogger.info("start webContainer, when webView is not ready, {}", url);
            sWaitingStartWeb.add(new WaitingWeb(url, webParentProxy, this));
        }
    }


    @Override
    public void stop() {
        if (mWebClient != null) {
            mWebClient.destroy();
        }
        // Iterating backwards keeps the indices of entries not yet visited valid while entries are
        // removed.
        for (int i = sWaitingStartWeb.size() - 1; i >= 0; i--) {
            if (sWaitingStartWeb.get(i).webContainer == this) {
                sWaitingStartWeb.remove(i);
            }
        }
    }


    @Override
    public void callJs(String eventType, JSONObject data) {
        // the web client does not exist yet while start is still waiting
        if (mWebClient == null) {
            return;
        }
        // A null callback means the page registered nothing for this event type, so nothing is
        // sent.
        String callBack = mWebClient.getCallback(eventType);

        if (callBack != null) {
            JSCallDispatcher dispatcher = JSCallDispatcher.with(mWebClient.getJsSender())
                    .callback(callBack)
                    .addResultKV("code", 0);
            if (data != null) {
                dispatcher.addResultKV("data", data);
            } else {
                dispatcher.addResultKV("data", "{}");
            }
            dispatcher.dispatcher();
        }

    }


    /**
     * Each adapter gets a proxy that supplies a FalcoWebPullRefreshLayout built from the
     * container's context. initWebViewExtra adds nothing.
     */
    private BindingProxyCreator setBindingProxyCreator() {
        return adapter -> new IWebViewBindingProxy() {

            @Override
            public IWebRefreshParent createRefreshLayout() {
                return new FalcoWebPullRefreshLayout(mContainer.getContext());
            }

            @Override
            public void initWebViewExtra(BaseWebView webView) {

            }
        };
    }
}
