package com.ralrotia.eggplant.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.a.a.c_2;
import com.ralrotia.commonutils.log.Logger;

public class SafeImageLoader {

    public static void loadImage(Context ctx, String url, ImageView target) {
        if(ctx == null) {
            return;
        }
        try {
            c_2.b(ctx).a(url).a(target);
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
            c_2.b(ctx).a(resId).a(target);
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
            c_2.b(ctx).a(uri).a(target);
        }
        catch(Throwable e) {
            Logger.error("SafeUtil",e.getMessage());
        }
    }

}
