/*
 * Settings for the APM service: app id, log level and mode.
 */
package com.tencent.falco.base.config;

public class APMConfig {
    public String appId;
    public int logLevel;
    public int mode;
}
