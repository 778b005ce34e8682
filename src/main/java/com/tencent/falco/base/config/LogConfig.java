/*
 * Config that passes the log file path to the logging service.
 */
package com.tencent.falco.base.config;

public class LogConfig {
    public String logFilePath;
}
