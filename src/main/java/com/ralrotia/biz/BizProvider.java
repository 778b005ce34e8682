package com.ralrotia.biz;

/**
 * What the app tells the libraries about its business, e.g. the scheme of its own links.
 */
public interface BizProvider {

    /**
     * The scheme of the app's links, e.g. "eggplant" for eggplant://chat.
     */
    String getScheme();
}
