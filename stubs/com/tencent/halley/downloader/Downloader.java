// Stand-in for the Halley downloader SDK (com.tencent.halley), which no registry serves:
// a small working downloader on OkHttp. Added tasks wait in priority order and run two at a time;
// each GETs its URL into saveDir/saveName, going on from a paused task's bytes with a Range header.
package com.tencent.halley.downloader;

import com.tencent.halley.common.HalleyException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Downloader {
    private static final int RUNNING_AT_ONCE = 2;

    final OkHttpClient client = new OkHttpClient();
    private final List<DownloaderTask> tasks = new ArrayList<>();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(RUNNING_AT_ONCE, RUNNING_AT_ONCE, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(11, (a, b) -> ((DownloaderTask) a).compareTo((DownloaderTask) b)));
    volatile long progressIntervalMillis = 500;

    public Downloader() {
        executor.allowCoreThreadTimeOut(true);
    }

    /** At most one Received callback per interval. */
    public void setProgressInterval(long millis) {
        progressIntervalMillis = millis;
    }

    public DownloaderTask createNewTask(String url, String saveDir, String saveName, DownloaderTaskListener listener)
            throws HalleyException {
        if (url == null || saveDir == null || saveName == null) {
            throw new HalleyException("url, saveDir and saveName are needed");
        }
        return new DownloaderTask(this, url, saveDir, saveName, listener);
    }

    public synchronized void addNewTask(DownloaderTask task) throws HalleyException {
        if (tasks.contains(task)) {
            throw new HalleyException("task already added");
        }
        tasks.add(task);
        task.queue();
    }

    public synchronized List<DownloaderTask> getAllTasks() {
        return new ArrayList<>(tasks);
    }

    /** Stops the task without telling its listener, and forgets it. */
    public synchronized void deleteTask(DownloaderTask task, boolean deleteFile) {
        tasks.remove(task);
        task.delete(deleteFile);
    }

    void run(DownloaderTask task) {
        executor.execute(task);
    }

    void unqueue(DownloaderTask task) {
        executor.remove(task);
    }
}
