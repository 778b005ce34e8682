package com.ralrotia.commonutils.log;

/**
 * Another name of {@link Logger}; its static members are inherited from there.
 */
public class LogUtil extends Logger {
}
