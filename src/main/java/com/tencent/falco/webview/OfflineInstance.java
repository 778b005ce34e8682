/*
 * Adapts the offline-package helpers to the IOffline interface that the web framework calls. It
 * keeps the Context given at construction and a user id. createOfflinePackage logs an error and
 * returns null until setUId has supplied that id and the view is non-null. Package paths resolve
 * under OfflineUtils.getHtmlDir, and downloads go through an OfflineWebGlobal builder.
 */
package com.tencent.falco.webview;

import android.content.Context;

import com.tencent.falco.webview.offline.OfflineWebEngine;
import com.tencent.falco.webview.offline.OfflineWebGlobal;
import com.tencent.falco.webview.offline.PreloadJsFrameHelper;
import com.tencent.falco.webview.offline.utils.OfflineUtils;
import com.tencent.okweb.offline.IOffline;
import com.tencent.okweb.offline.IOfflinePackage;
import com.tencent.okweb.webview.BaseWebView;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OfflineInstance implements IOffline {
    /**
     * Stays null until setUId is called. WebViewService.setUserUniqueId forwards the id only once
     * this instance exists.
     */
    private String uId = null;
    private Logger logger;
    private final Context context;

    OfflineInstance(Context ctx) {
        logger = LoggerFactory.getLogger("OfflineInstance");
        context = ctx;
    }

    void setUId(String uuid) {
        uId = uuid;
    }

    @Override
    public void init() {
        OfflineWebGlobal.init(context);
    }

    @Override
    public IOfflinePackage createOfflinePackage(BaseWebView webView) {
        // A null return means this view gets no offline engine.
        if (webView == null || uId == null) {
            logger.error("not walk to offline, webView is {}, or uId is {}", webView, uId);
            return null;
        }

        // Each call builds a new engine bound to the given view, the view's context and the
        // current uId.
        OfflineWebEngine.Builder builder = new OfflineWebEngine.Builder();
        builder.setWebView(webView)
                .setContext(webView.getContext())
                .setUin(uId);

        return builder.build();
    }

    @Override
    public String getOfflinePackagePath(String offlineName) {
        return OfflineUtils.getHtmlDir(offlineName, context);
    }

    @Override
    public String getPreloadJsConfig(String offlinePackageName) {
        return PreloadJsFrameHelper.getInstance().getJsConfig(offlinePackageName, context);
    }

    @Override
    public boolean isOfflinePackageReady(String packageName) {
        // A package counts as ready only when <htmlDir>/<name>/config.json exists. For example,
        // name "shop" with htmlDir "/data/x" checks "/data/x/shop/config.json".
        String configFile = OfflineUtils.getHtmlDir(packageName, context)
                + File.separator
                + packageName
                + File.separator
                + "config.json";

        return (new File(configFile)).exists();
    }

    /**
     * The flags are passed straight to the builder. With a null listener, no completion is
     * reported back through this method.
     */
    @Override
    public void loadOfflinePackageFromWeb(boolean _unzip, boolean _force, String... packageNames) {
        (new OfflineWebGlobal.Builder(context))
                .setAutoUnzip(_unzip)
                .setForced(_force)
                .setBusinessIds(packageNames)
                .setLoadListener(null)
                .loadOfflineWeb();
    }
}
