package com.ralrotia.eggplant.commonUI;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets through one click per interval, so a quick double tap acts once.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    static final long INTERVAL_MS = 500;

    private long lastClickTime;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.uptimeMillis();
        if (lastClickTime != 0 && now - lastClickTime < INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSafeClick(view);
    }

    public abstract void onSafeClick(View view);
}
