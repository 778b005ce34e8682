package com.ralrotia.imagepreview.previewlibrary.callback;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

/**
 *  图片加载核心接口
 */
public interface ImageLoader {

    /**
     * 初始化ImageLoader配置
     *
     * @param context 上下文
     */
    void initWithContext(@NonNull Context context);

    /**
     * 初始化ImageLoader配置
     *
     * @param fragment Fragment上下文
     */
    void initWithFragment(@NonNull Fragment fragment);

    /**
     * 加载imageUrl图片到ImageView
     *
     * @param imageView         显示图片的ImageView
     * @param imageLoadListener 加载监听
     */
    void loadImage(@NonNull Fragment fragment, @NonNull String imageUrl, ImageView imageView, @NonNull LoadListener imageLoadListener);
}
