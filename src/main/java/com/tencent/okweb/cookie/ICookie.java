package com.tencent.okweb.cookie;

/**
 * Cookies for web pages: plant writes them for a url before it loads.
 */
public interface ICookie {
    void plant(String url);

    String getCookie();
}
