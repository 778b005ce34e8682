package com.ralrotia.commonutils;

/**
 * Another name of {@link ThreadUtils}; its static members are inherited from there.
 */
public class ThreadUtil extends ThreadUtils {
}
