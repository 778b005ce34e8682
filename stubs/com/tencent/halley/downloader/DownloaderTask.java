// Stand-in for the Halley downloader SDK (com.tencent.halley), which no registry serves:
// one download. Fail codes: 0 none, an HTTP status for a refused request, -1 for a network
// failure, -2 when the file can't be written.
package com.tencent.halley.downloader;

import android.os.Handler;
import android.os.Looper;

import com.tencent.halley.common.HalleyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs one download: queue sets state PENDING, run moves it to STARTED on an executor thread, and
 * it ends COMPLETED, FAILED, PAUSED or DELETED. Waiting tasks run in the priority enum's
 * declaration order, URGENT first. The length of a file already on disk gives the Range offset; a
 * 206 answer appends, any other success rewrites from byte zero. Pause and delete cancel the call,
 * and copy stops once state leaves STARTED; then ended reports a paused task, not a deleted one.
 * Each event calls the Subloop method on the current thread, then posts the Mainloop one to the
 * main looper.
 */
public class DownloaderTask implements Runnable, Comparable<DownloaderTask> {
    private enum State { CREATED, PENDING, STARTED, PAUSED, FAILED, COMPLETED, DELETED }

    private static final int FAIL_NETWORK = -1;
    private static final int FAIL_FILE = -2;

    private final Downloader downloader;
    private final String url;
    private final File file;
    private final DownloaderTaskListener listener;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private DownloaderTaskPriority priority = DownloaderTaskPriority.NORMAL;
    private boolean pauseOnMobile = true;
    private int speedLimitKBps;
    private volatile State state = State.CREATED;
    private volatile Call call;
    private volatile long totalLength = -1;
    private volatile long receivedLength;
    private volatile int realTimeSpeed;
    private volatile int failCode;

    DownloaderTask(Downloader downloader, String url, String saveDir, String saveName, DownloaderTaskListener listener) {
        this.downloader = downloader;
        this.url = url;
        this.file = new File(saveDir, saveName);
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return file.getAbsolutePath();
    }

    public int getFailCode() {
        return failCode;
    }

    /** -1 until the server tells it. */
    public long getTotalLength() {
        return totalLength;
    }

    public int getPercentage() {
        return totalLength > 0 ? (int) (receivedLength * 100 / totalLength) : 0;
    }

    /** Bytes a second. */
    public int getRealTimeSpeed() {
        return realTimeSpeed;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setPriority(DownloaderTaskPriority priority) {
        this.priority = priority;
    }

    public void setPauseTaskOnMobile(boolean pause) {
        pauseOnMobile = pause;
    }

    /** KB a second; 0 or less for none. */
    public void setTaskSpeedLimit(int kbPerSecond) {
        speedLimitKBps = kbPerSecond;
    }

    public void pause() {
        if (state == State.PENDING || state == State.STARTED) {
            State was = state;
            state = State.PAUSED;
            Call running = call;
            if (running != null) {
                running.cancel();
            }
            if (was == State.PENDING) {
                downloader.unqueue(this);
                tell(listener::onTaskPausedSubloop, listener::onTaskPausedMainloop);
            }
        }
    }

    /** Goes on with a paused or failed task. */
    public void resume() throws HalleyException {
        if (state != State.PAUSED && state != State.FAILED) {
            throw new HalleyException("only a paused or failed task resumes");
        }
        queue();
    }

    @Override
    public int compareTo(DownloaderTask other) {
        return priority.compareTo(other.priority);
    }

    void queue() {
        failCode = 0;
        state = State.PENDING;
        if (listener != null) {
            main.post(() -> listener.onTaskPendingMainloop(this));
        }
        downloader.run(this);
    }

    void delete(boolean deleteFile) {
        state = State.DELETED;
        downloader.unqueue(this);
        Call running = call;
        if (running != null) {
            running.cancel();
        }
        if (deleteFile) {
            file.delete();
        }
    }

    @Override
    public void run() {
        if (state != State.PENDING) {
            return;
        }
        state = State.STARTED;
        tell(listener::onTaskStartedSubloop, listener::onTaskStartedMainloop);
        long offset = file.exists() ? file.length() : 0;
        Request.Builder request = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        if (offset > 0) {
            request.addHeader("Range", "bytes=" + offset + "-");
        }
        try {
            call = downloader.client.newCall(request.build());
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    fail(response.code());
                    return;
                }
                boolean append = response.code() == 206;
                long body = response.body().contentLength();
                receivedLength = append ? offset : 0;
                totalLength = body < 0 ? -1 : receivedLength + body;
                tell(listener::onTaskDetectedSubloop, listener::onTaskDetectedMainloop);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    fail(FAIL_FILE);
                    return;
                }
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                    copy(in, out);
                } catch (IOException e) {
                    if (state == State.STARTED && !call.isCanceled()) {
                        fail(e instanceof java.io.FileNotFoundException ? FAIL_FILE : FAIL_NETWORK);
                    }
                    ended();
                    return;
                }
            }
        } catch (IOException e) {
            if (state == State.STARTED) {
                fail(FAIL_NETWORK);
            }
            ended();
            return;
        }
        if (state == State.STARTED) {
            totalLength = receivedLength;
            state = State.COMPLETED;
            tell(listener::onTaskCompletedSubloop, listener::onTaskCompletedMainloop);
        } else {
            ended();
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long windowStart = System.currentTimeMillis();
        long windowBytes = 0;
        long lastReport = 0;
        int n;
        while (state == State.STARTED && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            receivedLength += n;
            windowBytes += n;
            long now = System.currentTimeMillis();
            long elapsed = Math.max(1, now - windowStart);
            if (speedLimitKBps > 0) {
                long due = windowBytes * 1000 / (speedLimitKBps * 1024L);
                if (due > elapsed) {
                    try {
                        Thread.sleep(due - elapsed);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    now = System.currentTimeMillis();
                    elapsed = Math.max(1, now - windowStart);
                }
            }
            realTimeSpeed = (int) (windowBytes * 1000 / elapsed);
            if (now - lastReport >= downloader.progressIntervalMillis) {
                lastReport = now;
                windowStart = now;
                windowBytes = 0;
                tell(listener::onTaskReceivedSubloop, listener::onTaskReceivedMainloop);
            }
        }
    }

    /** A task stopped by pause says so; a deleted one says nothing. */
    private void ended() {
        if (state == State.PAUSED) {
            tell(listener::onTaskPausedSubloop, listener::onTaskPausedMainloop);
        }
    }

    private void fail(int code) {
        failCode = code;
        state = State.FAILED;
        tell(listener::onTaskFailedSubloop, listener::onTaskFailedMainloop);
    }

    private void tell(Consumer<DownloaderTask> sub, Consumer<DownloaderTask> mainloop) {
        if (listener == null) {
            return;
        }
        sub.accept(this);
        main.post(() -> mainloop.accept(this));
    }
}
