// Stand-in for the Halley downloader SDK (com.tencent.halley), which no registry serves:
// its entry point; the one downloader of the process.
package com.tencent.halley;

import com.tencent.halley.downloader.Downloader;

public class HalleyAgent {
    private static Downloader downloader;

    public static synchronized Downloader getDownloader(HalleyInitParam param) {
        if (downloader == null) {
            downloader = new Downloader();
        }
        return downloader;
    }
}
