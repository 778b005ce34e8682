/*
 * Callbacks a RangeSeekBar uses to report value changes, with a user-origin flag, and the start
 * and stop of touch tracking.
 */
package com.ralrotia.ui.seekbar;

public interface OnRangeChangeListener {
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
