/*
 * Starts uploads for local files and keeps a per-path URL cache, so a path uploaded successfully
 * once is answered immediately on later calls. Each UploadTask reports back through onFinished,
 * which drops it from the queue, caches the URL on success and forwards the result.
 */
package com.ralrotia.eggplant.upload;

import android.text.TextUtils;

import java.util.HashMap;

public class UploadManager implements UploadTask.Listener {

    private Object lock = new Object();
    private HashMap<String, String> urlCache = new HashMap<>();

    private TaskQueue taskQueue = new TaskQueue();

    public void uploadFile(String filePath, final UploadCallback callback) {

        // A null or empty path is ignored, and the callback is never called.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        String cachedUrl = null;
        synchronized (lock) {
            cachedUrl = urlCache.get(filePath);
        }

        if (!TextUtils.isEmpty(cachedUrl)) {
            if (callback != null) {
                callback.onUploadResult(filePath, true, cachedUrl);
            }
            return;
        }

        UploadTask task = new UploadTask(filePath, callback);
        task.setListener(this);
        task.start();
        taskQueue.add(task);
    }

    @Override
    public void onFinished(UploadTask task, boolean success, String fileUrl) {
        taskQueue.remove(task);
        if (success) {
            synchronized (lock) {
                urlCache.put(task.getFilePath(), fileUrl);
            }
        }
        if (task.getCallback() != null) {
            task.getCallback().onUploadResult(task.getFilePath(), success, fileUrl);
        }
    }
}
