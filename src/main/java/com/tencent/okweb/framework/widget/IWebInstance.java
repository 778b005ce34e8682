package com.tencent.okweb.framework.widget;

/**
 * The page instance an adapter shows.
 */
public interface IWebInstance {
}
