/*
 * Wraps Glide image loads so a missing context or any thrown error never reaches the caller. Each
 * overload quits silently when the context is null, otherwise passes its source (a URL string, a
 * resource id or a Uri) straight to Glide for the given ImageView. Any Throwable from starting the
 * request is logged under the "SafeUtil" tag. The listener overload also reports the outcome
 * through LoadListener, both from Glide's callbacks and when starting the request throws.
 */
package com.ralrotia.eggplant.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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
            // Catching Throwable rather than Exception also absorbs Errors raised while starting
            // the request; only the message is logged, and the view is left as it was.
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

    /** Loads a URL and tells the listener whether it arrived. */
    public static void loadImage(Context ctx, String url, ImageView target, LoadListener listener) {
        // A null context returns before the listener is touched, so in that case neither onSuccess
        // nor onFailed is ever called.
        if(ctx == null) {
            return;
        }
        try {
            Glide.with(ctx).load(url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> t, boolean isFirstResource) {
                    listener.onFailed();
                    // Returning false tells Glide the event is not consumed, so it still applies
                    // its own failure handling to the target after the listener is told.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> t, DataSource dataSource, boolean isFirstResource) {
                    listener.onSuccess();
                    // Returning false lets Glide go on to set the drawable into the ImageView;
                    // onSuccess fires just before that happens.
                    return false;
                }
            }).into(target);
        }
        catch(Throwable e) {
            Logger.error("SafeUtil",e.getMessage());
            // A throw while building the request is reported as a failure too, so callers see
            // onFailed for both synchronous errors and asynchronous load failures.
            listener.onFailed();
        }
    }

    /**
     * Exactly one of these two methods is expected per load, except when the context was null and
     * neither is called.
     */
    public interface LoadListener {
        void onSuccess();

        void onFailed();
    }

}
