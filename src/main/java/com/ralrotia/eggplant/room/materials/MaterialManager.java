/*
 * Downloads a zip of room materials from a URL, extracts it under the app's "Materials"
 * subdirectory and reports the local folder through MaterialCallback. The folder and the zip are
 * named by a hash of the URL, so an already extracted folder is returned at once with no download.
 * Otherwise any download still tracked is cancelled, and a new DownloadTask is started. When that
 * task reaches state 3, the zip is extracted on a background thread and the result is posted to
 * the main thread. Error -2 means no directory, -3 an empty hash or a failed extraction, and -1
 * task state 4.
 */
package com.ralrotia.eggplant.room.materials;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.AppDirs;
import com.ralrotia.commonutils.FileUtils;
import com.ralrotia.commonutils.HashUtils;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.download.DownloadTask;

import java.io.File;

/**
 * 房间素材管理器
 */
public class MaterialManager {

    /**
     * Only one download is tracked for the whole singleton, so a new call cancels the previous
     * call's download.
     */
    private DownloadTask downloadTask;

    private MaterialManager() { }

    /**
     * The holder class creates the instance on the first getInstance call, and Java class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final MaterialManager INSTANCE = new MaterialManager();
    }

    public static MaterialManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public interface MaterialCallback {
        void onReady();                 //准备好了，开始下载
        void onProgress(int progress);  //下载进度中
        void onComplete(@NonNull File directory);//下载完成，返回素材的本地目录
        void onError(int errorCode);    //下载错误
    }

    public void downloadMaterial(String url, MaterialCallback callback) {
        downloadInternal(url, callback);
    }

    public void downloadInternal(String url, MaterialCallback callback) {
        final String matDir = "Materials";
        AppDirs.getSubDirAsync(matDir, new AppDirs.DirectoryCallback() {
            @Override
            public void onResult(File dir) {
                if (dir == null) {
                    if (callback != null) {
                        callback.onError(-2);
                    }
                    return;
                }

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The same URL always maps to the same folder and zip name, and that is what makes
                // the cache lookup below work.
                String cacheFileName = toCacheFileName(url);
                if (Strings.isNullOrEmpty(cacheFileName)) {
                    if (callback != null) {
                        callback.onError(-3);
                    }
                    return;
                }
                final File targetDir = new File(dir, cacheFileName);
                // A non-empty folder from an earlier run counts as a hit. onComplete is then
                // called on the thread that delivered the directory result.
                File materialsDir = findExtractedDir(targetDir);
                if (materialsDir != null) {
                    if (callback != null) {
                        callback.onComplete(materialsDir);
                    }
                    return;
                }

                File zipFile = new File(dir, cacheFileName + ".zip");

                cancelDownload();
                downloadTask = new DownloadTask(url, zipFile).setListener(new DownloadTask.DownloadListener() {
                    @Override
                    public void onStateChanged(DownloadTask task) {
                        if (callback != null) {
                            int state = task.getState();
                            // Only states 1, 3 and 4 are handled; any other state is ignored.
                            switch (state) {
                                case 1:
                                    callback.onReady();
                                    break;
                                case 4:
                                    callback.onError(-1);
                                    break;
                                case 3:
                                    // 下载完成后在后台解压
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The zip is deleted only after a successful unzip. If
                                            // extraction fails, the partial folder is removed;
                                            // otherwise the next call would find it non-empty and
                                            // report it as complete.
                                            if (FileUtils.unzip(zipFile, targetDir)) {
                                                zipFile.delete();
                                                File extractedDir = findExtractedDir(targetDir);
                                                ThreadUtils.postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (extractedDir != null) {
                                                            callback.onComplete(extractedDir);
                                                        } else {
                                                            callback.onError(-3);
                                                        }
                                                    }
                                                });
                                            } else {
                                                FileUtils.delete(targetDir);
                                                ThreadUtils.postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onError(-3);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onProgress(DownloadTask task) {
                        if (callback != null) {
                            int progress = task.getProgress();
                            callback.onProgress(progress);
                        }
                    }
                });
                downloadTask.start();
            }
        });
    }

    /**
     * Returns null when the folder is empty or missing, since listFiles gives null or nothing. It
     * returns the only child if that child is a directory, and the folder itself otherwise. So
     * target/pack/ becomes target/pack, while target holding a.png and b.json stays target. Junk
     * is removed first, so a zip with pack/ and __MACOSX/ still unwraps to pack.
     */
    private File findExtractedDir(File file) {
        if (file.isDirectory()) {
            cleanJunkFiles(file);
        }

        final File target = file;
        File[] children = target.listFiles();
        if (children != null && children.length > 0) {
            if (children.length == 1 && children[0].isDirectory()) {
                return children[0];
            } else {
                return target;
            }
        }

        return null;
    }

    /**
     * Removes the __MACOSX folder and the .DS_Store file that macOS archivers add, so they do not
     * count as extra children.
     */
    private void cleanJunkFiles(File dir) {
        File junk = new File(dir, "__MACOSX");
        if (junk.exists()) {
            FileUtils.delete(junk);
        }

        junk = new File(dir, ".DS_Store");
        if (junk.exists()) {
            junk.delete();
        }
    }

    private String toCacheFileName(String url) {
        return HashUtils.hashOf(url);
    }

    /**
     * Clears the field after cancelling, so a task is never cancelled twice.
     */
    private void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }
}
