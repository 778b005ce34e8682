package com.ralrotia.download;

import android.util.Log;

import java.io.File;

import okhttp3.Headers;
import okhttp3.Response;

/**
 * Runs one download into a hidden temp file beside the target and renames it over the target on
 * completion. State codes are listed above setState.
 */
public class DownloadTask {

    private int state;
    private String url;
    private File targetFile;
    private File tempFile;
    private long existingLength = 0;
    private long rangeEnd = -1;
    private boolean resumable = true;
    private boolean paused = false;
    private long downloadedBytes;
    private long totalBytes;
    private DownloadUnit unit;
    private DownloadListener listener;

    public DownloadTask(String url, File targetFile) {
        this.url = url;
        this.targetFile = targetFile;
        this.tempFile = new File(buildTempPath());
    }

    public DownloadTask setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public int getState() { return state; }

    /**
     * 计算当前进度，记得考虑totalSize为未知值时的处理，直接返回0了
     *
     * */
    public int getProgress() {
        int progress = 0;
        // A total of 0 means the size is unknown, so progress stays 0. A negative total, or more
        // downloaded than the total, also gives 0. Example: 512 of 2048 bytes gives 25.
        if (totalBytes != 0 && downloadedBytes <= totalBytes) {
            Log.i("DownloadTask", this.totalBytes+":"+downloadedBytes);
            progress = (int)((float) downloadedBytes / (float) totalBytes * 100);
            Log.i("DownloadTask", "progress:"+progress);
        }
        return progress;
    }

    private String buildTempPath() {
        // The temp file sits in the target's own directory, so the final renameTo stays on one
        // filesystem. Example: /d/a.apk uses /d/.tmp_a.apk.
        return this.targetFile.getParent() + "/.tmp_" + this.targetFile.getName();
    }

    private void startDownload() {
        paused = false;
        Headers headers = null;
        if (resumable) {
            if (tempFile.exists()) {
                this.existingLength = tempFile.length();
            }
            // A rangeEnd of 0 or less asks for everything from the offset. Otherwise rangeEnd is
            // exclusive. Example: offset 100 with rangeEnd 500 sends "bytes=100-499".
            if (rangeEnd <= 0) {
                headers = Headers.of("Range", "bytes=" + this.existingLength + "-");
            } else {
                headers = Headers.of("Range", "bytes=" + this.existingLength + "-" + (rangeEnd - 1));
            }
        } else {
            // Without resuming, no Range header is sent and the unit opens the temp file with
            // append off.
            if (tempFile.exists()) tempFile.delete();
        }
        unit = new DownloadUnit(this.url, headers, this.tempFile, resumable);
        unit.setListener(new DownloadUnit.DownloadUnitListener() {
            @Override
            public void onResponse(Response response) {
                setState(2);
                int code = response.code();
                if (code >= 200 && code <= 299) {
                    /// success
                } else {
                    // The current unit is cancelled before any restart, because start() refuses
                    // while a unit is attached. It is detached first, so its own cancellation
                    // does not reach this task.
                    unit.setListener(null);
                    cancel();
                    if (code == 416) { /// range not satisfiable: restart without resuming
                        // A 416 retries once without a Range header. The temp file is deleted
                        // first.
                        resumable = false;
                        startDownload();
                    } else {
                        setState(4);
                    }
                }
            }

            @Override
            public void onData(byte[] data, long contentSize, long downloadSize) {
                downloadedBytes = downloadSize;
                totalBytes = contentSize;
                notifyProgress();
            }

            @Override
            public void onError(Exception e) {
                // DownloadUnit.onCancelled reports the message "Cancelled". The paused flag
                // decides between paused (5) and cancelled (6).
                if (!"Cancelled".equals(e.getMessage())) {
                    unit = null;
                    setState(4);
                } else {
                    if (paused) {
                        setState(5);
                    } else {
                        setState(6);
                    }
                }
            }

            @Override
            public void onComplete() {
                unit = null;
                // An existing target is removed before the rename. If that removal fails, the task
                // fails and the temp file is kept.
                if (targetFile.exists()) {
                    boolean okay = targetFile.delete();
                    if (!okay) {
                        setState(4);
                        return;
                    }
                }
                boolean okay = tempFile.renameTo(targetFile);
                if (!okay) {
                    setState(4);
                } else {
                    setState(3);
                }
            }
        });
        unit.start();
        return;
    }

    public boolean start() {
        // Only one unit runs at a time. cancel() clears it, which allows start() again.
        if (unit != null) return false;
        setState(1);
        startDownload();
        return true;
    }

    public boolean cancel() {
        if (unit != null) {
            unit.cancel(true);
            unit = null;
        }
        return true;
    }

    // states: 1 pending, 2 running, 3 succeeded, 4 failed, 5 paused, 6 cancelled
    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.onStateChanged(this);
        }
    }

    private void notifyProgress() {
        if (listener != null) {
            listener.onProgress(this);
        }
    }

    public interface DownloadListener {
        void onStateChanged(DownloadTask task);
        void onProgress(DownloadTask task);
    }
}
