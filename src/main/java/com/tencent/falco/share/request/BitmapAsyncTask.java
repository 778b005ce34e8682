/*
 * Fetches an image url on a new named thread and decodes it into a Bitmap. It then posts either
 * the bitmap or the exception to the main looper, so the listener is only ever called on the main
 * thread.
 */
package com.tencent.falco.share.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a share image off the main thread and answers on the main thread.
 */
public class BitmapAsyncTask {
    public interface OnBitmapListener {
        void onSuccess(Bitmap bitmap);

        void onException(Exception e);
    }

    private final String mUrl;
    private final OnBitmapListener mListener;

    public BitmapAsyncTask(String url, OnBitmapListener listener) {
        mUrl = url;
        mListener = listener;
    }

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                Bitmap bitmap;
                // The stream is closed by try-with-resources and the connection is dropped in
                // finally, whether decoding succeeds or throws.
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
                // decodeStream returns null for data it cannot decode, which is turned into an
                // IOException so the caller hears onException.
                if (bitmap == null) {
                    throw new java.io.IOException("not an image: " + mUrl);
                }
                main.post(() -> mListener.onSuccess(bitmap));
            } catch (Exception e) {
                main.post(() -> mListener.onException(e));
            }
        }, "falco-share-bitmap").start();
    }
}
