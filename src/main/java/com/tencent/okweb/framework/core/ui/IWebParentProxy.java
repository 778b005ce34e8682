/*
 * What a page needs from its host activity or fragment: closing itself, either fragment manager,
 * its display config and the activity.
 */
package com.tencent.okweb.framework.core.ui;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.tencent.okweb.framework.config.WebConfig;

/**
 * The host (activity or fragment) of a page.
 */
public interface IWebParentProxy {
    void closeCurrentPage();

    FragmentManager getV4FragmentManager();

    android.app.FragmentManager getNormalFragmentManager();

    WebConfig createWebConfig();

    Activity getParentActivity();
}
