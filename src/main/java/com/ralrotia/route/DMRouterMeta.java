package com.ralrotia.route;

/**
 * One route entry, filled in by the generated DMRouterInit.
 */
public class DMRouterMeta {
    // the activity class name to be started
    public String targetClassName;

    // null means no interceptor
    public String interceptClassName;

    // activity flag to be added
    public int flags;
}
