/*
 * Opens the system's details screen for any package, started from the given activity.
 */
package com.ralrotia.commonutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system's details screen of an app (permissions and the like).
 */
public class AppSettingsOpener {
    private final Activity activity;
    private final String packageName;

    public AppSettingsOpener(Activity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    public void open() {
        // The data URI package:<packageName> tells the settings screen which app to show. Starting
        // from an activity needs no new-task flag.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        activity.startActivity(intent);
    }
}
