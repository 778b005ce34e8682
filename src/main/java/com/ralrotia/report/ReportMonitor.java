package com.ralrotia.report;

import com.ralrotia.report.inspector.ReportInspector;

/**
 * The debug switch of the {@link ReportInspector}, under the name the debug screen uses.
 */
public class ReportMonitor {

    public static ReportInspector getInstance() {
        return ReportInspector.getInstance();
    }
}
