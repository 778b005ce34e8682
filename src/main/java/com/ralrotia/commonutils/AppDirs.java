package com.ralrotia.commonutils;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage, under {@code <storage>/<AppContext.getAppDirName()>}.
 * Callbacks come on the main thread, after the call returns; they get null when the folder
 * cannot be made.
 */
public class AppDirs {

    public interface DirectoryCallback {
        void onResult(File dir);
    }

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + AppContext.getAppDirName();
    }

    public static String getImageCacheDir() {
        File dir = makeDir("cache" + File.separator + "image");
        return dir == null ? getRootPath() : dir.getPath();
    }

    /**
     * Makes the root and cache folders and hands on the cache folder.
     */
    public static void prepare(DirectoryCallback callback) {
        deliver(callback, makeDir("cache"));
    }

    public static void getDir(String name, DirectoryCallback callback) {
        deliver(callback, makeDir(name));
    }

    public static void getSubDirAsync(String name, DirectoryCallback callback) {
        deliver(callback, makeDir(name));
    }

    /**
     * Hands on the file {@code <root>/<device id>/<name>}, creating it first when create is true.
     */
    public static void requestFile(String name, DirectoryCallback callback, boolean create) {
        File dir = makeDir(DeviceUtil.getDeviceId(AppContext.getContext()));
        File file = dir == null ? null : new File(dir, name);
        if (file != null && create) {
            try {
                file.createNewFile();
            } catch (java.io.IOException e) {
                file = null;
            }
        }
        deliver(callback, file);
    }

    private static File makeDir(String name) {
        File dir = new File(getRootPath(), name);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    private static void deliver(final DirectoryCallback callback, final File file) {
        if (callback != null) {
            ThreadUtils.post(() -> callback.onResult(file));
        }
    }
}
