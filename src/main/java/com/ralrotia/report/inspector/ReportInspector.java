package com.ralrotia.report.inspector;

import com.ralrotia.ui.toast.ToastHelp;

import java.util.Map;

/**
 * Sees every reported event. While "show report" is on (debug screen), each event is shown on
 * screen as a top toast, e.g. (page_enter={"enter_from":"main"}).
 */
public class ReportInspector {
    private static final ReportInspector INSTANCE = new ReportInspector();
    private volatile boolean showReport;

    public static ReportInspector getInstance() {
        return INSTANCE;
    }

    public void setShowReport(boolean showReport) {
        this.showReport = showReport;
    }

    public void onEvent(String event, Map<String, String> params) {
        if (showReport) {
            ToastHelp.showTopToast(new ReportEvent(event, params).toString());
        }
    }
}
