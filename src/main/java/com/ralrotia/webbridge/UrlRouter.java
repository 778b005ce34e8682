/*
 * Decides whether a WebView navigation URL is consumed here, by its scheme. javascript, http and
 * https URLs are left alone. Bridge-scheme URLs are parsed into a JsRequest and dispatched to the
 * handler registered for their module name. Weixin URLs and unknown schemes are handed to the
 * system through an ACTION_VIEW intent. Handlers live in a JsApiRegistry created in the
 * constructor, so register must run before a matching URL arrives. Bridge calls are dispatched
 * only when the page's original URL passes CookieHelper.isAppUrl.
 */
package com.ralrotia.webbridge;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 总路由类，根据url的不同进行路由
 *
 */
public class UrlRouter {
    /**
     * Handlers keyed by module name; handleJsBridgeUrl looks them up with find(module).
     */
    protected JsApiRegistry registry = null;
    protected WebView webView = null;

    public UrlRouter(WebView webView) {
        this.registry = new JsApiRegistry();
        this.webView = webView;
    }

    public void register(String key, JsApiHandler filter) {
        registry.register(key, filter);
    }

    public List<JsApiHandler> getHandlers() {
        return registry.getAll();
    }

    /**
     * Returns true when the URL was handled here or passed to another activity, and false
     * otherwise.
     */
    public Boolean shouldHandleUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        Boolean r = false;
        String scheme = uri.getScheme();

        // Unlisted schemes keep -1 and so reach the default branch.
        int schemeType = -1;
        switch (scheme) {
            case "javascript":
                schemeType = 0;
                break;
            case "http":
                schemeType = 1;
                break;
            case "https":
                schemeType = 2;
                break;
            case "mvpjsbridge":
                schemeType = 3;
                break;
            case "weixin":
                schemeType = 4;
                break;
        }
        switch (schemeType) {
            case 0:
            case 1:
            case 2:
                r = false;
                break;
            case 3:
                r = handleJsBridgeUrl(url);
                break;
            case 4:
                r = handleWeixinUrl(url);
                break;
            default:
                //未知的协议方式， 尝试使用系统方案处理
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    // NEW_TASK lets startActivity work when the WebView's context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    webView.getContext().startActivity(intent);
                    // Reached only if startActivity did not throw; a scheme no app handles throws
                    // ActivityNotFoundException, which is caught and gives false.
                    r = true;
                } catch (Exception e) {
                    Log.d("WebViewPluginEngine", "shouldHandleUrlRequest" + e.toString());
                    r = false;
                }
                break;
        }
        return r;
    }

    /**
     * 处理JsBridge协议
     *
     * @return Boolean
     */
    private Boolean handleJsBridgeUrl(String url) {
        /**
         * 使用正则表达式，依据js端api的规则，获取请求协议内容
         */
        String str = "mvpjsbridge://(\\w+)/(\\w+)(?:\\?(.+))?";
        Pattern pattern = Pattern.compile(str);
        Matcher m = pattern.matcher(url);

        if (!m.find()) {
            Log.d("WebViewPluginEngine", "handleJsBridgeUrlRequest, pattern check not pass...");
            return false;
        }
        // The permission check uses the hosting page's original URL, not the bridge URL, so only
        // pages accepted by isAppUrl can call handlers.
        String originUrl = this.webView.getOriginalUrl();

        if (TextUtils.isEmpty(originUrl)) {
            return false;
        }

        if (!CookieHelper.isAppUrl(originUrl)) {
            Log.d("WebViewPluginEngine", "handleJsBridgeUrlRequest, this url has no right to call jsbridge. url: $originUrl");
            return false;
        }

        JsRequest request = new JsRequest();

        // A weak reference keeps the request from holding the WebView alive.
        request.webView = new WeakReference<WebView>(this.webView);
        request.requestUrl = url;
        request.module = m.group(1);
        request.method = m.group(2);
        String queryString = m.group(3);
        HashMap<String, String> params = new HashMap<>();

        try {
            // 请求可以不带参数
            if (queryString != null) {
                // Each key=value pair is URL-decoded as UTF-8, so x=a%20b stores "a b". A repeated
                // key keeps its last value, and pairs with empty values are skipped. One malformed
                // escape rejects the whole call.
                m = Pattern.compile("(\\w+)=([^&]+)").matcher(queryString);
                while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        } catch (Exception exp) {
            Log.d("WebViewPluginEngine", "handleJsBridgeUrlRequest, param decode failed: " + exp.toString());
            return false;
        }

        // callbackId is read from the same map and stays in params as well.
        request.callbackId = params.get("callbackId");

        request.params = params;

        // Dispatch uses only the module. The method is left for the handler to read, and a module
        // with no handler gives false.
        JsApiHandler filter = registry.find(request.module);
        if (filter != null) {
            return filter.handle(request);
        }
        return false;
    }

    /**
     * 处理weixin协议
     *
     * @return Boolean
     */
    private Boolean handleWeixinUrl(String url) {
        try {
            Log.d("WebViewPluginEngine", "handleWeiXinUrlRequest url = $requestUrl");

            // Unlike the default branch, no flags are set here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            webView.getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.d("WebViewPluginEngine", "handleWeiXinUrlRequest Exception$e");
            return false;
        }
    }
}
