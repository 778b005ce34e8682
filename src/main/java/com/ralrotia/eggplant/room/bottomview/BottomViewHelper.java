package com.ralrotia.eggplant.room.bottomview;

import android.app.Activity;

import java.util.WeakHashMap;

/**
 * Knows the bottom sheet each activity shows, so that a back press closes the sheet first.
 */
public class BottomViewHelper {
    private static final WeakHashMap<Activity, BottomActionSheet> SHOWING = new WeakHashMap<>();

    static void onShown(Activity activity, BottomActionSheet sheet) {
        SHOWING.put(activity, sheet);
    }

    static void onDismissed(Activity activity, BottomActionSheet sheet) {
        if (SHOWING.get(activity) == sheet) {
            SHOWING.remove(activity);
        }
    }

    /**
     * Closes the activity's showing sheet; true when there was one, so the back press is used up.
     */
    public static boolean handleBackPressed(Activity activity) {
        BottomActionSheet sheet = SHOWING.remove(activity);
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
            return true;
        }
        return false;
    }
}
