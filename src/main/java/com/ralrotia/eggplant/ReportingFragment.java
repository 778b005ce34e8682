/*
 * Base fragment whose reporting hooks send page enter/exit and foreground/background events to
 * PageTracker, using a page name chosen from the concrete subclass.
 */
package com.ralrotia.eggplant;

import android.app.Fragment;

import com.ralrotia.report.PageTracker;

public class ReportingFragment extends Fragment {
    private boolean visible;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void reportShown() {
        PageTracker.getInstance().enterPage(getPageName());
    }

    public void reportHidden() {
        PageTracker.getInstance().exitPage(getPageName());
    }

    public void reportEnter() {
        PageTracker.getInstance().onPageForeground();
    }

    public void reportLeave() {
        PageTracker.getInstance().onPageBackground();
    }

    /**
     * Chooses the name by runtime type: a LiveFragment reports "feed", and any subclass not listed
     * here gets an empty string.
     */
    String getPageName() {
        if (this instanceof ChatFragment) {
            return "chatroom";
        }
        if (this instanceof LiveFragment) {
            return "feed";
        }
        if (this instanceof MineFragment) {
            return "me_page";
        }
        return "";
    }
}
