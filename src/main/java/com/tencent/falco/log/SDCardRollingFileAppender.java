package com.tencent.falco.log;

import java.io.File;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

/**
 * The daily log files; LogFilePath is the folder they are written to, for getLogPath.
 */
public class SDCardRollingFileAppender extends RollingFileAppender<ILoggingEvent> {
    public static String LogFilePath;

    @Override
    public void start() {
        super.start();
        String file = getFile();
        if (isStarted() && file != null) {
            LogFilePath = new File(file).getParent();
        }
    }
}
