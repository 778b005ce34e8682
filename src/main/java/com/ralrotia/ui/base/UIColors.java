package com.ralrotia.ui.base;

/**
 * Colours of the tab items: caption text and the translucent masks over a pressed, selected or
 * disabled item.
 */
public class UIColors {
    public static final int TAB_TEXT = 0xFF666666;
    public static final int MASK_PRESSED = 0x33000000;
    public static final int MASK_SELECTED = 0x331E88E5;
    public static final int MASK_DISABLED = 0x99FFFFFF;
}
