package com.tencent.falco.base;

import java.io.IOException;

/**
 * One switch of the test settings: its label, whether it is on, how to flip it, and its value.
 */
public interface ConfigPoint<T> {
    String description();

    boolean check();

    void switchState() throws IOException;

    T get();
}
