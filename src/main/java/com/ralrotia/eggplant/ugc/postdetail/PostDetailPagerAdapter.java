/*
 * Pages through a flat list of image urls, one ImageView per page that fills the pager and fits
 * the image inside it. The ViewPager creates and removes pages as needed, and each view serves as
 * its own page key.
 */
package com.ralrotia.eggplant.ugc.postdetail;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrotia.eggplant.image.SafeImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One full-screen image per page, over the flat image list of the shown posts.
 */
public class PostDetailPagerAdapter extends PagerAdapter {
    private List<String> imageUrls = new ArrayList<>();

    public void setImageUrls(List<String> urls) {
        // The list is copied, so later changes to the caller's list have no effect until it is set
        // again. The pager still has to be notified of the new count.
        imageUrls = new ArrayList<>(urls);
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        SafeImageLoader.loadImage(container.getContext(), imageUrls.get(position), imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // instantiateItem returns the view itself, so the object can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Matches the key object returned by instantiateItem, which is the view.
        return view == object;
    }

    /**
     * After a deletion the list shrinks, so every page is rebuilt.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
