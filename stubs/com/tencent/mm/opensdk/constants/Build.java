// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which no registry serves:
// the WeChat version from which sharing to Moments works.
package com.tencent.mm.opensdk.constants;

public final class Build {
    public static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;

    private Build() {
    }
}
