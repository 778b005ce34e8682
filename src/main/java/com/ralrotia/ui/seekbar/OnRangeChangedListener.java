package com.ralrotia.ui.seekbar;

/**
 * Another name of {@link OnRangeChangeListener}.
 */
public interface OnRangeChangedListener extends OnRangeChangeListener {
}
