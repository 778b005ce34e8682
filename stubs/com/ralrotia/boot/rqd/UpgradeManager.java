// Stand-in for the boot library's wrapper of the Bugly/RQD upgrade SDK, which can't be had here:
// the check finds no update, so nothing is ever offered.
package com.ralrotia.boot.rqd;

public class UpgradeManager {
    private static final UpgradeManager instance = new UpgradeManager();

    public static UpgradeManager getInstance() {
        return instance;
    }

    public void check() {
    }

    /** The layout of the upgrade dialog, which is never shown here. */
    public void setLayoutId(int layoutId) {
    }
}
