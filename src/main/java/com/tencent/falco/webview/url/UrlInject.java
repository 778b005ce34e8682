/*
 * Rewrites URL strings through Android's Uri builder. It can prefix the host with a fixed label
 * and tag an id query parameter, append a current-millis timestamp parameter to http/https links,
 * or switch https to http. Each method parses its input afresh; pendTimeStamp and changeToHttp
 * return the input unchanged when the scheme does not match.
 */
package com.tencent.falco.webview.url;

import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlInject {

    /**
     * Marks "no id": addFastSuffix then only logs and adds no query parameter.
     */
    public static final long INVALID_FASTEST_ID = -1;
    private static final String FASTEST_PARAM = "_fst_idx";
    private static final String WEB_VIEW_OPEN_PARAM = "_t";
    private static final String FAST = "fastest.";
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final Logger logger = LoggerFactory.getLogger(UrlInject.class);


    public static String changeToFastProxy(String url, long fastestId) {
        Uri uri = Uri.parse(url);
        String authority = uri.getAuthority();
        Uri.Builder builder = uri.buildUpon();
        // The contains check stops the prefix from stacking: "a.com" becomes "fastest.a.com", and
        // a second call leaves it as is. A URI without an authority, such as "mailto:x", keeps its
        // form.
        if (authority != null && !authority.contains(FAST)) {
            builder.authority(FAST + authority);
        }
        return addFastSuffix(uri, builder, fastestId);
    }

    private static String addFastSuffix(Uri uri, Uri.Builder builder, long fastestId) {
        if (fastestId == INVALID_FASTEST_ID) {
            if (logger.isInfoEnabled()) {
                logger.info("not set fastest id");
            }
        } else {
            // Opaque URIs have no query part to extend, and an existing _fst_idx value is kept, so
            // the parameter is never duplicated.
            if (!uri.isOpaque() && uri.getQueryParameter(FASTEST_PARAM) == null) {
                builder.appendQueryParameter(FASTEST_PARAM, String.valueOf(fastestId));
            }
        }
        return builder.build().toString();
    }

    public static String pendTimeStamp(String url) {
        Uri uri = Uri.parse(url);
        if (HTTP.equals(uri.getScheme()) || HTTPS.equals(uri.getScheme())) {
            Uri.Builder builder = uri.buildUpon();
            // A new value is appended on each call, so calling this twice leaves two _t
            // parameters.
            builder.appendQueryParameter(WEB_VIEW_OPEN_PARAM, String.valueOf(System.currentTimeMillis()));
            return builder.build().toString();
        } else {
            return url;
        }
    }

    public static String changeToHttp(String url) {
        Uri uri = Uri.parse(url);
        // Only the scheme changes; host, path and query carry over from buildUpon.
        if (HTTPS.equals(uri.getScheme())) {
            Uri.Builder builder = uri.buildUpon();
            return builder.scheme(HTTP).build().toString();
        } else {
            return url;
        }
    }
}
