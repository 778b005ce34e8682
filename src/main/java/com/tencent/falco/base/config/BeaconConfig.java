/*
 * An empty config type for the Beacon module.
 */
package com.tencent.falco.base.config;

public class BeaconConfig {

}
