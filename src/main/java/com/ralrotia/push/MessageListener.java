package com.ralrotia.push;

/**
 * The listener type that {@link PushController} dispatches to, under the name its callers use.
 */
public interface MessageListener extends PushMessageListener {
}
