package com.tencent.okweb.framework.core.adapter;

/**
 * Chooses the adapter that shows a url.
 */
public interface IFactory {
    BaseWebAdapter getWebAdapter(String url);
}
