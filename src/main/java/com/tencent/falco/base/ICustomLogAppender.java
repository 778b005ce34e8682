package com.tencent.falco.base;

/**
 * Receives every log line of the logging service, by level.
 */
public interface ICustomLogAppender {
    int v(String tag, String msg);

    int d(String tag, String msg);

    int i(String tag, String msg);

    int w(String tag, String msg);

    int e(String tag, String msg);
}
