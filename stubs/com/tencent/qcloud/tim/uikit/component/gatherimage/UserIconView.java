// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// an avatar: a frame holding a SynthesizedImageView with a rounded background; the first URL is
// loaded with Glide.
package com.tencent.qcloud.tim.uikit.component.gatherimage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.List;

public class UserIconView extends RelativeLayout {
    private final SynthesizedImageView imageView;
    private final GradientDrawable background = new GradientDrawable();

    public UserIconView(Context context) {
        this(context, null);
    }

    public UserIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout frame = new FrameLayout(context);
        imageView = new SynthesizedImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setColor(Color.LTGRAY);
        imageView.setBackground(background);
        frame.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setRadius(int radius) {
        background.setCornerRadius(radius * getResources().getDisplayMetrics().density);
        imageView.setClipToOutline(true);
    }

    public void setIconUrls(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            imageView.setImageDrawable(null);
        } else {
            // Only the first URL is ever shown; the real kit combines several URLs into one grid
            // image for group avatars.
            Glide.with(getContext()).load(urls.get(0)).into(imageView);
        }
    }
}
