// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// the image inside an avatar.
package com.tencent.qcloud.tim.uikit.component.gatherimage;

import android.content.Context;
import android.widget.ImageView;

public class SynthesizedImageView extends ImageView {

    public SynthesizedImageView(Context context) {
        super(context);
    }
}
