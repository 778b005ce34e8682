/*
 * Plays an animated PNG inside an image view: a path is handed to ApngLoader, and once an
 * ApngDrawable arrives it is kept and optionally started. Repeat count and auto-play are stored
 * before loading, so they are in place when the load-complete callback runs. One forwarding
 * listener is attached to the drawable on each start and relays start, end and repeat events to
 * every registered listener in insertion order.
 */
package com.tencent.falco.apng.apngdrawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ApngImageView extends AppCompatImageView {

    /**
     * Default for repeatCount; startApng passes it to setNumPlays unchanged.
     */
    public static final int INFINITE = Integer.MAX_VALUE;

    private boolean isAutoPlay;

    private ApngDrawable apngDrawable;
    private int repeatCount = INFINITE;
    private ApngPlayListener apngPlayListener;
    /**
     * A list, so the same listener added twice is called twice per event, and remove drops only
     * one copy.
     */
    private List<ApngPlayListener> playListenerList = new ArrayList<>();

    public ApngImageView(Context context) {
        this(context, null);
    }

    public ApngImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ApngImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initApng();
    }

    private void initApng() {
        ApngLoader.init(getContext());
        // Reads playListenerList on each event, so listeners added or removed after start still
        // take effect.
        apngPlayListener = new ApngPlayListener() {
            @Override
            public void onAnimationStart(final ApngDrawable apngDrawable) {
                for (ApngPlayListener listener : playListenerList) {
                    listener.onAnimationStart(apngDrawable);
                }
            }

            @Override
            public void onAnimationEnd(final ApngDrawable apngDrawable) {
                for (ApngPlayListener listener : playListenerList) {
                    listener.onAnimationEnd(apngDrawable);
                }
            }

            @Override
            public void onAnimationRepeat(final ApngDrawable apngDrawable) {
                for (ApngPlayListener listener : playListenerList) {
                    listener.onAnimationRepeat(apngDrawable);
                }
            }
        };
    }

    /**
     * The listener is added on every call, so repeated calls with the same listener make it fire
     * more than once.
     */
    public void setApngPath(final String path, final int repeatCount, final boolean isAutoPlay, final ApngPlayListener listener) {
        this.isAutoPlay = isAutoPlay;
        setRepeatCount(repeatCount);
        if (listener != null) {
            addApngPlayListener(listener);
        }
        ApngLoader.loadImage(path, this, new ApngImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, ImageView view, Drawable drawable) {
                // Any other drawable type leaves apngDrawable as it was, so start and stop keep
                // acting on the previous animation.
                if (drawable instanceof ApngDrawable) {
                    apngDrawable = (ApngDrawable) drawable;
                    if (isAutoPlay) {
                        startApng();
                    }
                }
            }

            @Override
            public void onLoadFailed(String imageUri, ImageView view) {

            }
        });
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public void startApng() {
        // Does nothing before a load completes or while running, so calling it twice does not
        // restart the animation.
        if (apngDrawable == null || apngDrawable.isRunning()) {
            return;
        }
        // repeatCount is read here, so setRepeatCount while running only applies at the next
        // start.
        apngDrawable.setNumPlays(repeatCount);
        apngDrawable.setPlayListener(apngPlayListener);
        apngDrawable.start();
    }

    public void stopApng() {
        if (apngDrawable == null || !apngDrawable.isRunning()) {
            return;
        }
        apngDrawable.stop();
    }

    public void addApngPlayListener(ApngPlayListener listener) {
        playListenerList.add(listener);
    }

    public void removeApngPlayListener(ApngPlayListener listener) {
        playListenerList.remove(listener);
    }

    public boolean isRunning() {
        // Before any successful load this reports false.
        if (apngDrawable == null) {
            return false;
        }
        return apngDrawable.isRunning();
    }

}
