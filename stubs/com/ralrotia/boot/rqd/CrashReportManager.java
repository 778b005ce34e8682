// Stand-in for the boot library's wrapper of the Bugly/RQD crash-report and upgrade SDK, which
// can't be had here: nothing is reported and no update is ever offered.
package com.ralrotia.boot.rqd;

public class CrashReportManager {
    private static final CrashReportManager instance = new CrashReportManager();

    public static CrashReportManager getInstance() {
        return instance;
    }

    public void init(int upgradeLayoutId) {
    }

    public void setInBackground(boolean inBackground) {
    }

    public void onResume() {
    }

    public void checkForUpdate(boolean byUser) {
    }
}
