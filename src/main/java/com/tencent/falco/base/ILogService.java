/*
 * Configured by LogConfig. It hands out SLF4J loggers per tag, returns log files, and accepts
 * extra custom appenders.
 */
package com.tencent.falco.base;

import com.tencent.falco.base.config.LogConfig;

import java.io.File;

import org.slf4j.Logger;

public interface ILogService extends IConfigService<LogConfig> {

    Logger getLogger(String tag);

    /**
     * 获取日志文件
     */
    File[] getLogPath(int num);

    void addCustomAppender(ICustomLogAppender appender);

}
