/*
 * Decodes, scales and saves bitmaps. The decode methods read an image's bounds first, pick a
 * power-of-two sample size from calculateInSampleSize and then decode the reduced bitmap, so large
 * images are never loaded at full size. saveToGallery writes the bitmap as a JPEG on a background
 * task into a "Photos" directory from AppDirs, asks the media scanner to index it and reports
 * through SaveCallback. scaleBitmapExact maps the source rectangle onto the target with a Matrix
 * to work out the output size.
 */
package com.ralrotia.commonutils.image;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.DrawableRes;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.AppDirs;
import com.ralrotia.commonutils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    public static int defaultSampleSize;

    public static BitmapFactory.Options decodeOptions;

    static {
        // These shared decode settings use RGB_565, which takes two bytes per pixel instead of
        // four, turn on dithering and apply no subsampling.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inDither = true;
        decodeOptions.inSampleSize = 1;
    }

    private static int flags = 0;

    /**
     * 图片读取后的缓存大小
     */
    @Deprecated
    public static int bufferSize = 4 * 1024;

    public static int calculateInSampleSize
            (BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Halving continues while both halved dimensions still reach the request. For example, a
        // 4000x3000 image requested at 1000x750 has halves of 2000x1500. At sample size 2 these
        // give 1000x750, which is still enough, so the size doubles to 4. At 4 they give 500x375,
        // which falls short, so 4 is returned and the image decodes to 1000x750. An image no
        // larger than the request keeps 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeResource(Context context, @DrawableRes int rid, int reqWidth, int reqHeight) {
        if (context == null) {
            return null;
        }
        Resources res = context.getResources();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels.
        // inJustDecodeBounds must be cleared before the second pass, or no bitmap comes back.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, rid, options);
        options.inSampleSize = ImageUtil.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeResource(res, rid, options);
        return bmp;
    }

    public static Bitmap decodeFile(String fileName, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(fileName, options);
        return bmp;
    }

    //保存图片至相册
    public static void saveToGallery(final Bitmap source, final SaveCallback callback) {
        // Failure code -1 means there was no bitmap or writing the file failed; -2 means no
        // directory was provided.
        if (source == null) {
            if(callback != null){
                ThreadUtils.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        callback.onSaveFailed(-1);
                    }
                });
            }
            return;
        }

        AppDirs.getDir("Photos", new AppDirs.DirectoryCallback() {
            @Override
            public void onResult(final File dir) {
                if (dir != null) {
                    //成功则存入相册,创建dir文件夹，拼接文件名称，保存文件
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // If mkdir fails, opening the file in compressToFile fails and the
                            // save is reported as -1.
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                            final File file = new File(dir, System.currentTimeMillis() + ".jpg");
                            if (compressToFile(source, file)) {
                                Uri uri = Uri.fromFile(file);
                                //通知媒体库扫描新图片
                                AppContext.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                if(callback != null){
                                    ThreadUtils.runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            callback.onSaved();
                                        }
                                    });
                                }
                            } else {
                                if(callback != null){
                                    ThreadUtils.runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            callback.onSaveFailed(-1);
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    if(callback != null){
                        ThreadUtils.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                callback.onSaveFailed(-2);
                            }
                        });
                    }
                }
            }
        });
    }

    public static boolean compressToFile(Bitmap bitmap, File file) {
        boolean result = false;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. The result becomes true as soon as compress
            // returns without throwing.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close turns an otherwise successful write into false, because the
                    // file may not be fully flushed.
                    result = false;
                }
            }
        }
        return result;
    }

    public static Bitmap scaleBitmap(Bitmap src, int dstWidth, int dstHeight, int scaleType, boolean isRecycleSrc) {
        return scaleBitmapExact(src, dstWidth, dstHeight, scaleType, isRecycleSrc, false);
    }

    // When exact is true, the output width and height are rounded down to even numbers.
    public static Bitmap scaleBitmapExact(Bitmap src, int dstWidth, int dstHeight, int scaleType, boolean isRecycleSrc, boolean exact) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Matrix m = new Matrix();
        RectF inRect = new RectF(0, 0, srcWidth, srcHeight);
        RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
        // A scaleType of 0 keeps the aspect ratio aligned to the top-left, and 1 stretches to
        // fill. Any other value leaves the matrix as identity, so the size stays unchanged. For
        // example, a 200x100 source fitted into 100x100 gives 100x50 with 0 and 100x100 with 1.
        if (scaleType == 0) {
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.START);
        } else if (scaleType == 1) {
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.FILL);
        }
        float[] values = new float[9];
        m.getValues(values);

        // The width/height may change in different ScaleToFit.
        int w = (int) (srcWidth * values[0]);
        int h = (int) (srcHeight * values[4]);
        if (exact) {
            w = (int) (srcWidth * values[0]) / 2 * 2;
            h = (int) (srcHeight * values[4]) / 2 * 2;
        }
        Bitmap dst = null;
        try {
            // createScaledBitmap throws for a zero width or height and may run out of memory. Both
            // failures are caught and leave dst null, which is returned.
            dst = Bitmap.createScaledBitmap(src, w, h, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // createScaledBitmap can return the source itself when the size is unchanged, and
        // recycling it then would free the returned bitmap.
        if (isRecycleSrc && dst != null && dst != src) {
            src.recycle();
        }
        return dst;
    }

    public interface SaveCallback {
        void onSaved();
        void onSaveFailed(int reason);
    }
}
