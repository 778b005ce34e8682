/*
 * Shrinks an image file into a JPEG at a target path. compressToFile drives each step. It decodes
 * the file at a reduced sample size with decodeSampledBitmap, then turns it upright through
 * fixOrientation, which pairs readExifRotation with rotateBitmap. It then encodes the result as
 * JPEG in memory and hands the bytes to writeBytesToFile. A null return means either the decode or
 * the write failed.
 */
package com.ralrotia.f.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {
    /**
     * 压缩图片并写入文件
     *
     * @param size    目标边长，小于10时取400
     * @param quality 压缩质量 0-100
     */
    public static File compressToFile(String inSrc, String outPath, int size, int quality) {
        // Any quality outside 1..100 falls back to 80, so 0 or 150 both encode at 80.
        if (quality <= 0 || quality > 100) {
            quality = 80;
        }
        Bitmap bitmap = decodeSampledBitmap(inSrc, size);
        if (bitmap == null) {
            return null;
        }
        // 修正旋转角度
        Bitmap fixBitmap = fixOrientation(inSrc, bitmap);
        File file = null;
        if (fixBitmap != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            fixBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            byte[] data = outputStream.toByteArray();
            try {
                file = writeBytesToFile(data, outPath);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // When no rotation is needed, the rotated bitmap can be the same object as the
                // decoded one, and these isRecycled checks keep that object from being recycled
                // twice.
                if (!fixBitmap.isRecycled()) {
                    fixBitmap.recycle();
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        return file;
    }

    /**
     * 修正文件旋转角度
     */
    private static Bitmap fixOrientation(String inSrc, Bitmap bitmap) {
        Bitmap fixBitmap = null;
        //修正旋转角度
        int angle = readExifRotation(inSrc);
        fixBitmap = rotateBitmap(angle, bitmap);
        return fixBitmap;
    }

    /**
     * 过采样，生成bitmap
     */
    public static Bitmap decodeSampledBitmap(String inSrc, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With this flag set, the first decode only fills in outWidth and outHeight and allocates
        // no pixels, so the sample size can be chosen before the real decode.
        opts.inJustDecodeBounds = true;
        opts.inDither = false; /* Disable Dithering mode                                                  */
        opts.inPurgeable = true; /* Tell to gc that whether it needs free memory, the Bitmap can be cleared */
        opts.inInputShareable = true; /* Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future    */
        BitmapFactory.decodeFile(inSrc, opts);
        if (size < 10) {
            size = 400;
        }
        int scal = 1;
        // Each side is divided by the target and rounded, and the smaller ratio wins, so the
        // shorter side stays near the target. For a 4000x3000 image and size 400, height gives
        // round(7.5)=8 and width gives 10, so the scale is 8.
        if (opts.outHeight > size || opts.outWidth > size) {
            scal = (int) Math.round(opts.outHeight / (float) size);
            int scalw = (int) Math.round(opts.outWidth / (float) size);
            scal = scal < scalw ? scal : scalw;
        }
        Log.i("scale", "scal =" + scal);
        // The flag must be cleared, or the second decode would again return no pixels.
        opts.inJustDecodeBounds = false;
        // 采样率
        opts.inSampleSize = scal;
        // A ratio that rounds to 0 (for example a 900x100 image at 400) is handled by the decoder
        // the same as 1.
        Bitmap bitmap = BitmapFactory.decodeFile(inSrc, opts);
        // 根据采样大小进行压缩处理的bitmap信息转化为ARGB_8888图片
        if (bitmap != null) {
            // The copy is ARGB_8888 and immutable, and this copy is what the caller gets.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        return bitmap;
    }

    /**
     * 读取图像角度
     */
    public static int readExifRotation(String inSrc) {
        // Stays 0 for unreadable files and for orientation tags other than the three rotations,
        // such as the flip or transpose values.
        int angle = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(inSrc);
            int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (tag) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    angle = 0;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return angle;
    }

    /**
     * 将字节写入文件，返回File
     */
    public static File writeBytesToFile(byte[] data, String outPath) {
        FileOutputStream fout = null;
        BufferedOutputStream bos = null;
        File file = null;
        try {
            // An existing file at outPath is overwritten. A null return means opening, writing or
            // closing the file failed.
            file = new File(outPath);
            fout = new FileOutputStream(file);
            bos = new BufferedOutputStream(fout);
            bos.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        } finally {
            if (bos != null) {
                try {
                    // Closing the buffered stream flushes it and also closes the underlying
                    // FileOutputStream.
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    file = null;
                }
            }
        }
        return file;
    }

    /**
     * 按角度旋转图片
     *
     * @return Bitmap
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        //rotate image
        Matrix matrix = new Matrix();
        // The rotation is clockwise about the origin, and createBitmap shifts the result back into
        // view. For 90 or 270 degrees, width and height swap, so 400x300 becomes 300x400.
        matrix.postRotate(angle);
        System.out.println("angle2=" + angle);
        // Create new Bitmap object
        Bitmap rotateBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotateBmp;
    }
}
