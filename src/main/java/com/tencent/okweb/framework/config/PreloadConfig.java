package com.tencent.okweb.framework.config;

/**
 * How a page is preloaded: its name (one preloaded client per name) and whether its url is
 * loaded ahead.
 */
public class PreloadConfig {
    public String webName;
    public boolean isNeedPreloadUrl = true;

    public static PreloadConfig getDefaultConfig() {
        return new PreloadConfig();
    }
}
