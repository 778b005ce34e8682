/*
 * Holds the settings the web framework is started with. A Builder collects them through chained
 * setters, and build copies every builder field into a new configuration whose package-private
 * fields OkWebManager reads directly. Only the application is required, through the Builder
 * constructor; every other field stays null unless it is set.
 */
package com.tencent.okweb.framework.core.manager;

import android.app.Application;
import android.support.annotation.NonNull;

import com.tencent.okweb.cookie.ICookie;
import com.tencent.okweb.debug.DebugSetting;
import com.tencent.okweb.framework.core.adapter.IFactory;
import com.tencent.okweb.framework.jsmodule.IJsModuleProviderCreator;
import com.tencent.okweb.offline.IOffline;
import com.tencent.okweb.report.IReport;
import com.tencent.okweb.webview.IWebViewCreator;
import com.tencent.okweb.webview.preloadcgi.ICGILoader;

public class OkWebConfiguration {

    IReport mReport;
    ICookie mCookie;
    Application mApplication;
    IWebViewCreator mWebViewCreator;
    String mWebFrameUrl;
    ICGILoader mCgiLoader;
    IOffline mOffline;
    IFactory mFactory;
    IJsModuleProviderCreator mJsModuleProviderCreator;

    /**
     * Values are copied at build time, so later changes to the builder do not affect a
     * configuration that was already built.
     */
    private OkWebConfiguration(Builder builder) {
        mReport = builder.mReport;
        mCookie = builder.mCookie;
        mApplication = builder.mApplication;
        mWebViewCreator = builder.mWebViewCreator;
        mWebFrameUrl = builder.mWebFrameUrl;
        mCgiLoader = builder.mCgiLoader;
        mOffline = builder.mOffline;
        mFactory = builder.mFactory;
        mJsModuleProviderCreator = builder.mJsModuleProviderCreator;
    }

    public static class Builder {
        IReport mReport;
        ICookie mCookie;
        Application mApplication;
        IWebViewCreator mWebViewCreator;
        String mWebFrameUrl;
        ICGILoader mCgiLoader;
        IOffline mOffline;
        IFactory mFactory;
        IJsModuleProviderCreator mJsModuleProviderCreator;

        /**
         * The application is the only required value; OkWebManager.init calls
         * getApplicationContext on it.
         */
        public Builder(@NonNull Application app) {
            mApplication = app;
        }

        public Builder setReport(IReport report) {
            mReport = report;
            return this;
        }

        public Builder setCookie(ICookie cookie) {
            mCookie = cookie;
            return this;
        }

        public Builder setWebViewCreator(IWebViewCreator creator) {
            mWebViewCreator = creator;
            return this;
        }

        /**
         * Unlike the other setters, these three write global DebugSetting flags at once instead of
         * storing a field. They take effect even if build is never called, and they apply to every
         * configuration.
         */
        public Builder enableDebugMode(boolean isDebug) {
            DebugSetting.sDebugMode = isDebug;
            return this;
        }

        public Builder disableOffline(boolean disable) {
            DebugSetting.sDisableOffline = disable;
            return this;
        }

        /**
         * OkWebManager reads this flag when it initialises X5, to force the system WebView.
         */
        public Builder disableX5(boolean disable) {
            DebugSetting.sDisableX5 = disable;
            return this;
        }

        public Builder setWebFrameUrl(String url) {
            mWebFrameUrl = url;
            return this;
        }

        public Builder setCGILoader(ICGILoader cgiLoader) {
            mCgiLoader = cgiLoader;
            return this;
        }

        public Builder setOfflineImpl(IOffline offline) {
            mOffline = offline;
            return this;
        }

        /**
         * When this is left null, PreloadWebClient falls back to the default WebAdapterFactory.
         */
        public Builder setAdapterFactory(IFactory factory) {
            mFactory = factory;
            return this;
        }

        public Builder setJsModuleProviderCreator(IJsModuleProviderCreator jsModuleProviderCreator) {
            mJsModuleProviderCreator = jsModuleProviderCreator;
            return this;
        }

        /**
         * Can be called more than once; each call makes a separate configuration from the current
         * builder values.
         */
        public OkWebConfiguration build() {
            return new OkWebConfiguration(this);
        }
    }
}
