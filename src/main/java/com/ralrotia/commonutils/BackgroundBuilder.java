package com.ralrotia.commonutils;

/**
 * Another name of {@link CornerBackground}; its static members are inherited from there.
 */
public class BackgroundBuilder extends CornerBackground {

    private BackgroundBuilder() {
        super(null, null);
    }
}
