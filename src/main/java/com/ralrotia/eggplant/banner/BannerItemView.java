/*
 * Shows one banner as a single image filling a LinearLayout, and keeps the bound BannerItem so a
 * click handler can read it back later. When an item is bound, the image source is picked in
 * order: a remote URL first, then a drawable resource id, then a placeholder resource id.
 */
package com.ralrotia.eggplant.banner;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.imageview.UIImageView;

public class BannerItemView extends LinearLayout {

    private BannerItem item;
    private UIImageView imageView;

    public BannerItemView(Context context, BannerItem item) {
        super(context);
        imageView = new UIImageView(context);
        imageView.setRadius(0);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bindItem(item);
    }

    /**
     * The previous bitmap is cleared first. A null item, or one with no URL and neither resource
     * id above zero, leaves the view empty.
     */
    public void bindItem(BannerItem item) {
        this.item = item;
        imageView.setImageBitmap(null);
        if (item != null) {
            if (item.imageUrl != null) {
                SafeImageLoader.loadImage(getContext(), item.imageUrl, imageView);
            }
            else if (item.imageRes > 0) {
                SafeImageLoader.loadImage(getContext(), item.imageRes, imageView);
            }
            else if (item.placeholderRes > 0) {
                SafeImageLoader.loadImage(getContext(), item.placeholderRes, imageView);
            }
        }
    }

    public BannerItem getBannerItem() {
        return item;
    }
}
