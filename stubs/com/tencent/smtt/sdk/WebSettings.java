// Stand-in for the Tencent X5 web SDK (TBS, com.tencent.smtt), which no registry serves: it hands on to
// android.webkit. The settings of a WebView, handed to the system WebView's settings; the app
// cache that the platform dropped is only kept.
package com.tencent.smtt.sdk;

/**
 * Most setters pass straight to the wrapped platform settings, but plugin state, password and
 * form-data saving and the app-cache values are only stored in fields here and reach no WebView,
 * whereas the SDK hands them to its core.
 */
public class WebSettings {
    public static final int LOAD_DEFAULT = android.webkit.WebSettings.LOAD_DEFAULT;

    public enum PluginState {
        ON, ON_DEMAND, OFF
    }

    private final android.webkit.WebSettings system;
    private PluginState pluginState = PluginState.OFF;
    private String appCachePath;
    private boolean appCacheEnabled;
    private long appCacheMaxSize;
    private boolean savePassword;
    private boolean saveFormData;

    WebSettings(android.webkit.WebSettings system) {
        this.system = system;
    }

    public void setJavaScriptEnabled(boolean on) {
        system.setJavaScriptEnabled(on);
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean on) {
        system.setJavaScriptCanOpenWindowsAutomatically(on);
    }

    public void setDomStorageEnabled(boolean on) {
        system.setDomStorageEnabled(on);
    }

    public void setSupportMultipleWindows(boolean on) {
        system.setSupportMultipleWindows(on);
    }

    public void setSupportZoom(boolean on) {
        system.setSupportZoom(on);
    }

    public void setBuiltInZoomControls(boolean on) {
        system.setBuiltInZoomControls(on);
    }

    public void setTextZoom(int percent) {
        system.setTextZoom(percent);
    }

    public void setLoadWithOverviewMode(boolean on) {
        system.setLoadWithOverviewMode(on);
    }

    public void setUseWideViewPort(boolean on) {
        system.setUseWideViewPort(on);
    }

    public void setLoadsImagesAutomatically(boolean on) {
        system.setLoadsImagesAutomatically(on);
    }

    public void setUserAgentString(String ua) {
        system.setUserAgentString(ua);
    }

    public String getUserAgentString() {
        return system.getUserAgentString();
    }

    public void setAllowFileAccess(boolean on) {
        system.setAllowFileAccess(on);
    }

    public void setAllowContentAccess(boolean on) {
        system.setAllowContentAccess(on);
    }

    public void setMediaPlaybackRequiresUserGesture(boolean on) {
        system.setMediaPlaybackRequiresUserGesture(on);
    }

    public void setMixedContentMode(int mode) {
        system.setMixedContentMode(mode);
    }

    public void setCacheMode(int mode) {
        system.setCacheMode(mode);
    }

    public void setPluginState(PluginState state) {
        pluginState = state;
    }

    public void setSavePassword(boolean on) {
        savePassword = on;
    }

    public void setSaveFormData(boolean on) {
        saveFormData = on;
    }

    public void setAppCachePath(String path) {
        appCachePath = path;
    }

    public void setAppCacheEnabled(boolean on) {
        appCacheEnabled = on;
    }

    public void setAppCacheMaxSize(long size) {
        appCacheMaxSize = size;
    }
}
