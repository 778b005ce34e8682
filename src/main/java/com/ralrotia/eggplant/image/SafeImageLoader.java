package com.ralrotia.eggplant.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralrotia.commonutils.log.Logger;

public class SafeImageLoader {

    public static void loadImage(Context ctx, String url, ImageView target) {
        if(ctx == null) {
            return;
        }
        try {
            Glide.with(ctx).load(url).into(target);
        }
        catch(Throwable e) {
            Logger.error("SafeUtil",e.getMessage());
        }
    }

    public static void loadImage(Context ctx, int resId, ImageView target) {
        if(ctx == null) {
            return;
        }
        try {
            Glide.with(ctx).load(resId).into(target);
        }
        catch(Throwable e) {
            Logger.error("SafeUtil",e.getMessage());
        }
    }

    public static void loadImage(Context ctx, Uri uri, ImageView target) {
        if(ctx == null) {
            return;
        }
        try {
            Glide.with(ctx).load(uri).into(target);
        }
        catch(Throwable e) {
            Logger.error("SafeUtil",e.getMessage());
        }
    }

}
