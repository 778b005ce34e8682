package com.ralrotia.report;


/**
 * {@link PageTracker} under the name some callers use.
 */
public class PageReportManager {

    public static PageTracker getInstance() {
        return PageTracker.getInstance();
    }
}
