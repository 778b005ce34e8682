/*
 * Routes the container's log lines to one SLF4J logger named "OkWeb", with the tag put in front of
 * the message.
 */
package com.tencent.okweb.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log of the web container, through the app's logging.
 */
public class OkWebLog {
    private static final Logger logger = LoggerFactory.getLogger("OkWeb");

    public static void i(String tag, String msg) {
        // For example i("Net", "up") logs "Net: up" at info level.
        logger.info("{}: {}", tag, msg);
    }

    public static void w(String tag, String msg) {
        logger.warn("{}: {}", tag, msg);
    }

    public static void e(String tag, String msg) {
        logger.error("{}: {}", tag, msg);
    }

    public static void printStackTrace(Throwable t) {
        logger.error("", t);
    }
}
