/*
 * Lets callers close all of the app's activities or get the topmost one.
 */
package com.tencent.falco.base;

import android.app.Activity;

/**
 * Tracks the app's activities.
 */
public interface IActivityLifeService extends IService {
    void finishAllActivity();

    Activity getTopActivity();
}
