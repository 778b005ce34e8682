/*
 * File and process helpers for the downloader: they find the current process name, build the
 * download root under internal storage, and move or rename files. moveFile goes through createFile
 * and then copyFile, and uses a length comparison as its only success check, because copyFile
 * reports no errors.
 */
package com.tencent.txdownloader.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Utils {
    public static final String TAG = "txDownLoader";

    /**
     * Walks the running processes and keeps the processName whose pid equals the current pid. If
     * nothing matches the result is "", and if several match the last one wins.
     */
    public static String getProcesses(Context MyContext) {
        String processName = "";
        int iPID = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) MyContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo strc : ps) {
            if (strc.pid == iPID) {
                processName = strc.processName;
            }
        }
        return processName;
    }

    public static String getRootDir(Context context) {
        try {
            // The path ends in a separator so callers can append file names to it. The result is
            // null if getFilesDir throws.
            return context.getFilesDir().toString() + File.separator + "tencent/download/";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing parent directories are created first. When mkdirs returns false, no file is created,
     * but the File object is still returned. An existing file is left untouched.
     */
    private static File createFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            if ((file.getParentFile() != null) && (!file.getParentFile().exists())) {
                if (file.getParentFile().mkdirs()) {
                    file.createNewFile();
                }
            } else {
                file.createNewFile();
            }
        }
        return file;
    }

    /**
     * The source is deleted only after copyFile returns; false if the source is missing,
     * createFile throws or the target does not end up the same length as the source.
     */
    public static boolean moveFile(String sourcePath, String targetPath) {
        File sFile = new File(sourcePath);
        if (sFile.exists()) {
            try {
                File tFile = createFile(targetPath);
                copyFile(sFile, tFile);
                // A failed or partial copy leaves the target shorter than the source. In that case
                // the target is deleted, the source is kept, and the method returns false.
                if (tFile.exists() && tFile.length() == sFile.length()) {
                    sFile.delete();
                    return true;
                }
                tFile.delete();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        return false;
    }

    private static void copyFile(File sFile, File tFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // Any existing target is removed before a new output stream is opened on it.
            if (tFile.exists())
                tFile.delete();

            fos = new FileOutputStream(tFile);
            fis = new FileInputStream(sFile);
            // Copies in 4096-byte chunks and writes only the c bytes actually read. For example, a
            // 10000-byte file is copied as 4096, 4096 and then 1808 bytes, after which read
            // returns -1.
            byte[] buffer = new byte[4096];
            int c = 0;
            while ((c = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, c);
                fos.flush();
            }
        } catch (IOException e) {

        } catch (OutOfMemoryError e) {

        } finally {
            // Each stream closes in its own try block, so a failure closing fos still lets fis
            // close.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A null path or a missing source gives false without touching newPath. Otherwise the result
     * of File.renameTo is returned.
     */
    public static boolean rename(String oldPath, String newPath) {
        if (oldPath == null || newPath == null)
            return false;
        boolean result = false;

        File file = new File(oldPath);
        if (file.exists()) {
            result = file.renameTo(new File(newPath));
        }

        return result;
    }
}
