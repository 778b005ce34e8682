package com.ralrotia.eggplant.mineTab;

import com.ralrotia.report.ReportSender;

/**
 * The live badge of a personal page: reports that it was shown for a user who is live now.
 */
public class LiveEntranceHelper {

    public static void onUserLive() {
        ReportSender.send("profile_live_view_exposure", null);
    }
}
