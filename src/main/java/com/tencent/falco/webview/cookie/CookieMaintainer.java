/*
 * Stores cookies for one domain in insertion order, and a later addCookie for the same key
 * replaces its value in place. Each cookie is formatted as key=value, and the single string puts a
 * semicolon after each one, so a=1 and b=2 give "a=1;b=2;". The methods are synchronized so adds
 * and reads from different threads don't interleave.
 */
package com.tencent.falco.webview.cookie;

import com.tencent.falco.base.IWebViewService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies of one domain, planted before each page load.
 */
public class CookieMaintainer implements IWebViewService.ICookieMaintainer {
    private final String mDomain;
    private final Map<String, String> mCookies = new LinkedHashMap<>();

    public CookieMaintainer(String domain) {
        mDomain = domain;
    }

    @Override
    public String getDomain() {
        return mDomain;
    }

    @Override
    public synchronized String getCookieString() {
        StringBuilder sb = new StringBuilder();
        for (String kv : getCookieListString()) {
            sb.append(kv).append(';');
        }
        return sb.toString();
    }

    @Override
    public synchronized List<String> getCookieListString() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> e : mCookies.entrySet()) {
            list.add(e.getKey() + "=" + e.getValue());
        }
        return list;
    }

    @Override
    public synchronized void addCookie(String key, String value) {
        mCookies.put(key, value);
    }
}
