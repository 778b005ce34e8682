package com.ralrotia.commonutils;

import android.graphics.Bitmap;

import com.ralrotia.f.image.ImageCompressor;

/**
 * The image helpers of {@link ImageCompressor} under the names their callers use.
 */
public class ImageUtils extends ImageCompressor {

    public static Bitmap decodeBitmap(String path, int size) {
        return decodeSampledBitmap(path, size);
    }

    public static int getRotation(String path) {
        return readExifRotation(path);
    }

    public static void saveCompressed(String srcPath, String destPath, int size, int quality) {
        compressToFile(srcPath, destPath, size, quality);
    }
}
