package com.ralrotia.commonutils;

/**
 * Another name of {@link ScreenUtils}; its static members are inherited from there.
 */
public class ScreenUtils2 extends ScreenUtils {
}
