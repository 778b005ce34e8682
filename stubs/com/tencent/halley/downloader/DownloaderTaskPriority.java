// Stand-in for the Halley downloader SDK (com.tencent.halley), which no registry serves:
// the order in which waiting tasks start.
package com.tencent.halley.downloader;

public enum DownloaderTaskPriority {
    URGENT, HIGH, NORMAL, LOW
}
