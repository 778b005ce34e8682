package com.ralrotia.eggplant.mineTab;

import com.ralrotia.report.ReportSender;

/**
 * Reports of the personal page.
 */
public class PersonalPageReporter {

    public static void reportTabExposure() {
        ReportSender.send("profile_tab_exposure", null);
    }

    public static void reportSelfTabExposure() {
        ReportSender.send("profile_self_tab_exposure", null);
    }

    public static void reportLiveViewClick() {
        ReportSender.send("profile_live_view_click", null);
    }
}
