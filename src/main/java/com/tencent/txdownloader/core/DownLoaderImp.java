/*
 * Wraps the Halley downloader behind IDownLoader so one caller can start, pause, resume and cancel
 * URL downloads and hear about them through a single IDownLoaderListener. start validates its
 * arguments, short-circuits if the target file already exists, and creates a Halley task that
 * writes to a ".tmp" file in a private temp directory, recording the temp and target paths for
 * that task. The anonymous DownloaderTaskListener turns Halley's main-loop events into listener
 * state codes and progress calls. On completion the temp file is moved to the target on an IO
 * thread, and the outcome is reported on the Android main thread. pause, resume, cancel and
 * removeDownLoadTask all act on the most recently started task.
 */
package com.tencent.txdownloader.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;

import com.tencent.halley.HalleyAgent;
import com.tencent.halley.common.HalleyException;
import com.tencent.halley.downloader.Downloader;
import com.tencent.halley.downloader.DownloaderTask;
import com.tencent.halley.downloader.DownloaderTaskListener;
import com.tencent.halley.downloader.DownloaderTaskPriority;
import com.tencent.txdownloader.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

public class DownLoaderImp implements IDownLoader {
    private static final String TAG = "txDownLoader";
    private static final String TEMP_SUFFIX = ".tmp";

    private Context mContext;
    private IDownLoaderListener mListener;
    private Downloader mDownloader;
    /**
     * Overwritten by every successful start, so only the newest task can be paused, resumed or
     * cancelled through this object.
     */
    private DownloaderTask mCurrentDownLoadTask;
    /**
     * Also overwritten by every start; onTaskCompletedMainloop uses these two fields only when
     * mTaskPaths has no entry for the finished task.
     */
    private String mSaveFilePath;
    private String mTempSaveFilePath;
    // temp path and target path recorded for each started task
    private final Map<DownloaderTask, String[]> mTaskPaths = new ConcurrentHashMap<>();
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private org.slf4j.Logger logger = LoggerFactory.getLogger(DownLoaderImp.class);

    public DownLoaderImp(Context context) {
        this.mContext = context;
        this.mDownloader = HalleyAgent.getDownloader(HalleyHelper.getParam());
    }

    @Override
    public void start(final String url, String savePath, int priority, int speedLimit, Map<String, String> headers) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            if (mListener != null) {
                mListener.OnDownloadStateChanged(1, url, savePath, -5000);
            }
            logger.error("DownLoaderImp param is null");
            return;
        }
        File saveFile = new File(savePath);
        this.mSaveFilePath = saveFile.getAbsolutePath();

        if (saveFile.exists() && saveFile.isFile()) {
            //完成下载
            if (mListener != null) {
                mListener.OnDownloadStateChanged(0, url, savePath, 0);
            }
            logger.error("DownLoaderImp file is exist!");
            return;
        }
        String tempDir = getTempSaveDir();
        if (TextUtils.isEmpty(tempDir)) {
            if (mListener != null) {
                mListener.OnDownloadStateChanged(1, url, savePath, -5008);
            }
            logger.error("DownLoaderImp temp dir can not create ");
            return;
        }
        // With a target "/sdcard/a/b.apk" and a temp dir "R/tmp/", the temp file is
        // "R/tmp/b.apk.tmp". It is keyed only by file name, so two targets with the same name in
        // different folders share one temp path.
        this.mTempSaveFilePath = tempDir + saveFile.getName() + TEMP_SUFFIX;
        File tempSaveFile = new File(mTempSaveFilePath);
        // Any leftover temp file is deleted, so each start writes the temp file from scratch.
        if (tempSaveFile.exists() && tempSaveFile.isFile()) {
            tempSaveFile.delete();
        }

        try {
            mDownloader.setProgressInterval(1000);
            DownloaderTask downloaderTask = null;
            List<DownloaderTask> allTask = mDownloader.getAllTasks();
            // URLs are matched case-insensitively. The first task found for the same URL is
            // deleted and its path record is dropped before the new one is created.
            for (DownloaderTask existingTask : allTask) {
                if (existingTask != null && url.equalsIgnoreCase(existingTask.getUrl())) {
                    downloaderTask = existingTask;
                    break;
                }
            }
            if (downloaderTask != null) {
                mDownloader.deleteTask(downloaderTask, false);
                mTaskPaths.remove(downloaderTask);
            }

            // The task is created in the temp file's directory under the temp file's name, and all
            // its events go to the shared internal listener.
            mCurrentDownLoadTask = mDownloader.createNewTask(url, tempSaveFile.getParent(),
                    tempSaveFile.getName(), this.mInternalDownLoaderTaskListener);

            if (headers != null) {
                for (String key : headers.keySet()) {
                    mCurrentDownLoadTask.addHeader(key, headers.get(key));
                }
            }

            mCurrentDownLoadTask.setPriority(priorityTransfer(priority));
            mCurrentDownLoadTask.setPauseTaskOnMobile(false);
            // A speedLimit of zero or less leaves the task without a speed limit.
            if (speedLimit > 0) {
                mCurrentDownLoadTask.setTaskSpeedLimit(speedLimit);
                logger.info("DownLoaderImp download url:" + url + " max speed limit(kb/s):" + speedLimit);
            }
            // The paths are recorded before addNewTask, so the completion callback can find them
            // even if the task finishes at once.
            mTaskPaths.put(mCurrentDownLoadTask, new String[]{mTempSaveFilePath, mSaveFilePath});
            mDownloader.addNewTask(mCurrentDownLoadTask);

            logger.info("DownLoaderImp start download url:" + url + " save path:" + savePath);
        } catch (Exception e) {
            if (mListener != null) {
                mListener.OnDownloadStateChanged(1, url, savePath, -5001);
            }
        }
    }

    @Override
    public void cancel(String url) {
        if (null != mCurrentDownLoadTask) {
            mDownloader.deleteTask(mCurrentDownLoadTask, false);
            if (mListener != null) {
                mListener.OnDownloadStateChanged(5, url, mCurrentDownLoadTask.getSavePath(), -5009);
            }
            logger.info("DownLoaderImp cancel url:" + url);
        } else {
            logger.info("DownLoaderImp task is null cancel url:" + url);
        }
    }

    /**
     * Does the same deletion as cancel but sends no listener notification.
     */
    public void removeDownLoadTask(String url) {
        if (null != mCurrentDownLoadTask) {
            mDownloader.deleteTask(mCurrentDownLoadTask, false);
            logger.info("DownLoaderImp remove download task url:" + url);
        } else {
            logger.info("DownLoaderImp remove download task, task is null  url:" + url);
        }
    }

    @Override
    public void setPid(String pid) {
        //nop
    }

    @Override
    public void pause(String url) {
        if (null != mCurrentDownLoadTask) {
            mCurrentDownLoadTask.pause();
            logger.info("DownLoaderImp pause url:" + url);
        } else {
            logger.info("DownLoaderImp pause is null cancel url:" + url);
        }
    }

    @Override
    public void resume(String url) {
        if (null != mCurrentDownLoadTask) {
            try {
                mCurrentDownLoadTask.resume();
                logger.info("DownLoaderImp start resume url:" + url);
            } catch (HalleyException e) {
                logger.warn(e.getMessage());
                if (mListener != null) {
                    mListener.OnDownloadStateChanged(1, url, mCurrentDownLoadTask.getSavePath(), -5002);
                }
            }
        } else {
            logger.info("DownLoaderImp resume is null cancel url:" + url);
        }
    }

    @Override
    public void addListener(IDownLoaderListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("IDownLoaderListener listener is null");
        }

        this.mListener = listener;

    }

    @Override
    public void removeListener(IDownLoaderListener listener) {
        // Clears the single listener slot, whatever listener is passed in.
        this.mListener = null;

    }

    // 1 = low, 2 = normal, 3 = high, 4 = urgent; anything else is normal
    private DownloaderTaskPriority priorityTransfer(int priority) {

        DownloaderTaskPriority downloaderPriority;
        switch (priority) {
            case 4:
                downloaderPriority = DownloaderTaskPriority.URGENT;
                break;
            case 3:
                downloaderPriority = DownloaderTaskPriority.HIGH;
                break;
            case 2:
                downloaderPriority = DownloaderTaskPriority.NORMAL;
                break;
            case 1:
                downloaderPriority = DownloaderTaskPriority.LOW;
                break;
            default:
                downloaderPriority = DownloaderTaskPriority.NORMAL;
                break;
        }

        return downloaderPriority;
    }

    /**
     * This one instance is shared by every task that start creates. Pending and started events
     * report the current task's save path, while paused, failed and completed events report the
     * path of the task that raised the event.
     */
    private DownloaderTaskListener mInternalDownLoaderTaskListener = new DownloaderTaskListener() {

        @Override
        public void onTaskPendingMainloop(DownloaderTask downloaderTask) {
            logger.info("DownLoaderImp onTaskPendingMainloop url:" + downloaderTask.getUrl());
            if (mListener != null) {
                mListener.OnDownloadStateChanged(3, downloaderTask.getUrl(), mCurrentDownLoadTask.getSavePath(), downloaderTask.getFailCode());
            }
        }

        @Override
        public void onTaskStartedMainloop(DownloaderTask downloaderTask) {
            logger.info("DownLoaderImp onTaskStartedMainloop url:" + downloaderTask.getUrl());
            if (mListener != null) {
                mListener.OnDownloadStateChanged(6, downloaderTask.getUrl(), mCurrentDownLoadTask.getSavePath(), downloaderTask.getFailCode());
            }
        }

        @Override
        public void onTaskDetectedMainloop(DownloaderTask downloaderTask) {
            logger.info("DownLoaderImp onTaskDetectedMainloop url:" + downloaderTask.getUrl());
            if (mListener != null) {
                // At detection only the total length is known, so percentage and speed are sent as
                // 0.
                mListener.onProgress(downloaderTask.getUrl(), downloaderTask.getTotalLength(), 0, 0);
            }
        }

        @Override
        public void onTaskReceivedMainloop(DownloaderTask downloaderTask) {
            logger.info("DownLoaderImp onTaskReceivedMainloop url:" + downloaderTask.getUrl() + " length:" + downloaderTask.getTotalLength() + " percent:" + downloaderTask.getPercentage() + " speed:" + downloaderTask.getRealTimeSpeed());
            if (mListener != null) {
                mListener.onProgress(downloaderTask.getUrl(), downloaderTask.getTotalLength(), downloaderTask.getPercentage(), downloaderTask.getRealTimeSpeed());
            }

        }

        @Override
        public void onTaskPausedMainloop(DownloaderTask downloaderTask) {
            logger.info("DownLoaderImp onTaskPausedMainloop url:" + downloaderTask.getUrl());
            if (mListener != null) {
                mListener.OnDownloadStateChanged(4, downloaderTask.getUrl(), downloaderTask.getSavePath(), downloaderTask.getFailCode());
            }
        }

        @Override
        public void onTaskFailedMainloop(DownloaderTask downloaderTask) {
            logger.info("DownLoaderImp onTaskFailedMainloop url:" + downloaderTask.getUrl());
            if (mListener != null) {
                mListener.OnDownloadStateChanged(1, downloaderTask.getUrl(), downloaderTask.getSavePath(), downloaderTask.getFailCode());
            }
        }

        @SuppressLint("CheckResult")
        @Override
        public void onTaskCompletedMainloop(final DownloaderTask downloaderTask) {
            // The record is removed so the map does not keep entries for finished tasks. If there
            // is no record, the paths of the latest start are used instead.
            final String[] paths = mTaskPaths.remove(downloaderTask);
            final String tempPath = paths != null ? paths[0] : mTempSaveFilePath;
            final String savePath = paths != null ? paths[1] : mSaveFilePath;
            // move the finished temp file to its target path off the main thread
            Observable.create((ObservableOnSubscribe<Integer>) emitter -> {
                try {
                    File tmpFile = new File(tempPath);
                    if (!tmpFile.exists()) {
                        logger.info(" temp Save file path null");
                        emitter.onNext(-5006);
                        return;
                    }
                    // A bare file name has a null parent, which TextUtils.isEmpty treats as empty,
                    // so it fails with -5006 instead of throwing.
                    String parent = new File(savePath).getParent();

                    if (TextUtils.isEmpty(parent)) {
                        logger.info(" parent  file path null " + savePath);
                        emitter.onNext(-5006);
                        return;
                    }

                    File parentFile = new File(parent);
                    // mkdirs runs only if the parent is missing, and if it then fails the temp
                    // file stays where it is.
                    if (!parentFile.exists() && !parentFile.mkdirs()) {
                        logger.info(" mkdirs fail " + parent);
                        emitter.onNext(-5006);
                        return;
                    }

                    boolean res = Utils.moveFile(tempPath, savePath);
                    emitter.onNext(res ? 0 : -5006);
                } finally {
                    emitter.onComplete();
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableObserver<Integer>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Integer value) {
                    logger.info("DownLoaderImp onTaskCompletedMainloop url:" + downloaderTask.getUrl() + " thread:" + Thread.currentThread());
                    if (mListener != null) {
                        // A value of 0 becomes state 0 carrying the task's own fail code. Any
                        // other value, such as -5006, becomes state 1 with that value as the
                        // result.
                        int state = (value == 0) ? 0 : 1;
                        int result = (value == 0) ? downloaderTask.getFailCode() : value;
                        mListener.OnDownloadStateChanged(state, downloaderTask.getUrl(), downloaderTask.getSavePath(), result);
                    }
                }
            });

        }

        // None of the Subloop callbacks do anything, so only Mainloop events reach the listener.
        @Override
        public void onTaskStartedSubloop(DownloaderTask downloaderTask) {

        }

        @Override
        public void onTaskDetectedSubloop(DownloaderTask downloaderTask) {

        }

        @Override
        public void onTaskReceivedSubloop(DownloaderTask downloaderTask) {

        }

        @Override
        public void onTaskPausedSubloop(DownloaderTask downloaderTask) {

        }

        @Override
        public void onTaskFailedSubloop(DownloaderTask downloaderTask) {

        }

        @Override
        public void onTaskCompletedSubloop(DownloaderTask downloaderTask) {

        }
    };

    /**
     * Returns the root plus "tmp/" and creates that directory if needed. It returns null when the
     * root is empty or the directory cannot be made, and start reports that case as -5008.
     */
    private String getTempSaveDir() {
        String rootDir = Utils.getRootDir(mContext);
        if (TextUtils.isEmpty(rootDir)) {
            logger.error("root download file not exist");
            return null;
        }
        // The root is joined without adding a separator, so it must already end with one for
        // "tmp/" to be a subdirectory.
        String tmpDir = rootDir + "tmp/";
        File tmpDirFile = new File(tmpDir);
        if (!tmpDirFile.exists() && !tmpDirFile.mkdirs()) {
            logger.error(" tmp dir mk failed");
            return null;
        }
        return tmpDir;
    }
}
