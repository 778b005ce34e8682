package com.tencent.falco.base.config;

public class FalcoWebViewConfig {
    public boolean initByManually;
    /** Root of the offline web packages; ends with "/". */
    public String WEB_OFFLINE_DIR;
}
