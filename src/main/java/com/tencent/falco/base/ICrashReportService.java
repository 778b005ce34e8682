/*
 * Besides onLoad and onUnload, its one call hands the service a uid.
 */
package com.tencent.falco.base;

public interface ICrashReportService extends IService {
    void setUid(String uid);
}
