package com.tencent.okweb.report;

/**
 * Reporting hook of the web container; the app sets none.
 */
public interface IReport {
}
