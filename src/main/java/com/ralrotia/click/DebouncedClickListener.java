/*
 * Sorts clicks into debounced and fast ones: a click counts as debounced only when more than
 * intervalMillis (one second) has passed since the last debounced click.
 */
package com.ralrotia.click;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    protected abstract void onFastClick(View v);
    protected abstract void onDebouncedClick(View v);

    private long intervalMillis= 1000L;
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long curTime = System.currentTimeMillis();
        // Only debounced clicks update lastClickTime, so steady fast clicking never restarts the
        // window.
        if(curTime - lastClickTime > intervalMillis) {
            onDebouncedClick(v);
            lastClickTime = curTime;
        } else {
            onFastClick(v);
        }
    }
}
