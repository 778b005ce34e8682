/*
 * Initialized with a package name. It supplies a log appender and uploads use-case logs.
 */
package com.tencent.falco.base;

public interface IUseCaseLogService extends IService {

    void init(String sPackageName);
    ICustomLogAppender getICustomLogAppender();
    void upLoadUseCaseLog();
}
