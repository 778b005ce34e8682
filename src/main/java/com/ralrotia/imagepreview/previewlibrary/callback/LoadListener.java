/*
 * Notified when an image load starts and when it ends, with a possibly null drawable.
 */
package com.ralrotia.imagepreview.previewlibrary.callback;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * 图片加载监听器
 */
public interface LoadListener {
    void onLoadStart();

    void onLoadComplete(@Nullable Drawable resource);
}
