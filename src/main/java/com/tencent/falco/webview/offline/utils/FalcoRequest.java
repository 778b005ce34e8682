package com.tencent.falco.webview.offline.utils;

import okhttp3.Request;

/**
 * Requests of the offline-package module.
 */
public class FalcoRequest {
    public static class Builder extends Request.Builder {
    }
}
