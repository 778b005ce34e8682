package com.tencent.falco.webview.offline;

import java.io.InputStream;

/**
 * A file of an offline package and its mime type.
 */
public class OfflineWebResourceResponse {
    public final String mime;
    public final InputStream ins;

    public OfflineWebResourceResponse(String mime, InputStream ins) {
        this.mime = mime;
        this.ins = ins;
    }
}
