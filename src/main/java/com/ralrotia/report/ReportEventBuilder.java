package com.ralrotia.report;

import java.util.HashMap;
import java.util.List;

/**
 * {@link EventReporter} under the names some callers use; ReportParam is an EventParam.
 */
public class ReportEventBuilder {
    private static final ReportEventBuilder INSTANCE = new ReportEventBuilder();

    public static class ReportParam extends EventReporter.EventParam {
        public ReportParam(String key, String value) {
            super(key, value);
        }
    }

    public static ReportEventBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * An event with no params.
     */
    public void report(String event) {
        ReportSender.send(event, new HashMap<String, String>());
    }

    public void report(String event, List<? extends EventReporter.EventParam> params) {
        EventReporter.getInstance().reportEvent(event, params);
    }
}
