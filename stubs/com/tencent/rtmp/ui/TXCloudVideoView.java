// Stand-in for the LiteAV SDK's video view (com.tencent.rtmp.ui), which no registry serves: a frame
// where the SDK would draw a video; there is no video here, so it shows nothing.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
