package com.ralrotia.ui.imagepicker.impl;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralrotia.ui.imagepicker.loader.ImageLoader;

import java.io.File;

/**
 * Loads the file with Glide, scaled to the cell.
 */
public class DefaultImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        Glide.with(activity).load(new File(path)).override(width, height).centerCrop().into(imageView);
    }
}
