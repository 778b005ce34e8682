// Stand-in for the Halley downloader SDK (com.tencent.halley), which no registry serves:
// a call the downloader refuses.
package com.tencent.halley.common;

public class HalleyException extends Exception {
    public HalleyException(String message) {
        super(message);
    }
}
