package com.ralrotia.ui.seekbar;

/**
 * Another name of {@link OnRangeChangeListener}.
 */
public interface RangeChangeListener extends OnRangeChangeListener {
}
