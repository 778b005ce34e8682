package com.ralrotia.ui.base;

/**
 * Another name of {@link DensityUtils}; its static members are inherited from there.
 */
public class DisplayUtils extends DensityUtils {
}
