package com.tencent.falco.apng.apngdrawable;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ApngImageLoadingListener {
    void onLoadingComplete(String imageUri, ImageView view, Drawable drawable);

    void onLoadFailed(String imageUri, ImageView view);
}
