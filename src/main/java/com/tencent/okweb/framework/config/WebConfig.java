/*
 * Holds one page's display options, set through the nested Builder and read through plain getters.
 * Loading, error view and url safety default to on; everything else defaults to off or null.
 * WebUiController turns the loading, error and title settings into its component list. WebClient
 * passes the transparency flag when it binds the web view.
 */
package com.tencent.okweb.framework.config;

import com.tencent.okweb.framework.component.IComponent;
import com.tencent.okweb.framework.component.ITitle;

/**
 * How one page is shown, given by its host (IWebParentProxy.createWebConfig).
 */
public class WebConfig {
    private boolean needHardwareAcceleration;
    private boolean hideLoadingByWeb;
    private boolean forbidGoBack;
    /**
     * Takes effect only when customLoadingView is also set; otherwise WebUiController has no
     * loading component to show.
     */
    private boolean needLoading = true;
    /**
     * Like needLoading, this matters only when customErrorView is set.
     */
    private boolean needErrorView = true;
    private boolean urlIsSafe = true;
    private boolean webViewTransParent;
    /**
     * WebUiController compares components against this by identity to pick out the loading view.
     */
    private IComponent customLoadingView;
    private IComponent customErrorView;
    /**
     * Added to the component list whatever needLoading or needErrorView say.
     */
    private ITitle title;

    /**
     * Returns a fresh default instance on each call, so callers never share changes.
     */
    public static WebConfig getDefaultConfig() {
        return new Builder().build();
    }

    public boolean getNeedHardwareAcceleration() {
        return needHardwareAcceleration;
    }

    public boolean getHideLoadingByWeb() {
        return hideLoadingByWeb;
    }

    public boolean getForbidGoBack() {
        return forbidGoBack;
    }

    public boolean getNeedLoading() {
        return needLoading;
    }

    public boolean getNeedErrorView() {
        return needErrorView;
    }

    public boolean getUrlIsSafe() {
        return urlIsSafe;
    }

    public boolean getWebViewTransParent() {
        return webViewTransParent;
    }

    public IComponent getCustomLoadingView() {
        return customLoadingView;
    }

    public IComponent getCustomErrorView() {
        return customErrorView;
    }

    public ITitle getTitle() {
        return title;
    }

    public static class Builder {
        /**
         * The builder writes straight into this one instance and build returns it. Setters called
         * after build therefore still change the built config, and building twice yields the same
         * object.
         */
        private final WebConfig c = new WebConfig();

        public Builder setNeedHardwareAcceleration(boolean v) {
            c.needHardwareAcceleration = v;
            return this;
        }

        public Builder setHideLoadingByWeb(boolean v) {
            c.hideLoadingByWeb = v;
            return this;
        }

        public Builder setForbidGoBack(boolean v) {
            c.forbidGoBack = v;
            return this;
        }

        public Builder setNeedLoading(boolean v) {
            c.needLoading = v;
            return this;
        }

        public Builder setNeedErrorView(boolean v) {
            c.needErrorView = v;
            return this;
        }

        public Builder setUrlIsSafe(boolean v) {
            c.urlIsSafe = v;
            return this;
        }

        public Builder setCustomLoadingView(IComponent v) {
            c.customLoadingView = v;
            return this;
        }

        public Builder setCustomErrorView(IComponent v) {
            c.customErrorView = v;
            return this;
        }

        public Builder setWebViewTransParent(boolean v) {
            c.webViewTransParent = v;
            return this;
        }

        public Builder setTitle(ITitle v) {
            c.title = v;
            return this;
        }

        public WebConfig build() {
            return c;
        }
    }
}
