package com.ralrotia.commonutils;

/**
 * Another name of {@link AppContext}; its static members are inherited from there.
 */
public class ActivityStackManager extends AppContext {
}
