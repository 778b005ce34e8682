package com.ralrotia.imagepreview.previewlibrary.enitity;

import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 *  图片信息提供接口
 */
public interface IThumbViewInfo extends Parcelable {

    /**
     * 图片Url
     */
    String getUrl();

    /**
     * 视频Url
     */
    @Nullable
    String getVideoUrl();
}
