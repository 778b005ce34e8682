/*
 * Single callback that delivers a result as a URL string.
 */
package com.ralrotia.imagepreview.previewlibrary.callback;

/**
 * 类描述：结果回调
 */
public interface ResultCallback {
    void onResult(String url);
}
