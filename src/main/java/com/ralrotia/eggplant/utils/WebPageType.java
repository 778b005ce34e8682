package com.ralrotia.eggplant.utils;

/**
 * What a web page screen shows, passed as its "to" extra.
 */
public class WebPageType {
    public static final int LOVE_FUND = 1;
}
