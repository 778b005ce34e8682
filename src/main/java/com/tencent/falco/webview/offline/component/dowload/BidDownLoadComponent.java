/*
 * Downloads offline zip packages for a set of business ids. download builds a bid-to-local-version
 * map from each bid's stored config and asks the update server which bids need updating. The
 * server's callback hands the result to a single-thread scheduler, where downloadInternal fills
 * the waiting list. Downloads run one at a time: downloadImp starts the head of the list, and
 * onCompleted, the downloader's callback, moves that entry to the completed or failed list and
 * starts the next. When the list empties, failed entries are requeued after a sleep, for at most
 * two retry rounds. The listener then receives the completed list on the main thread, or null when
 * there is nothing to do.
 */
package com.tencent.falco.webview.offline.component.dowload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.falco.webview.offline.component.IComponent;
import com.tencent.falco.webview.offline.component.update.IUpdateCGI2Server;
import com.tencent.falco.webview.offline.component.update.IUpdateInfoListener;
import com.tencent.falco.webview.offline.component.update.UpdateInfo;
import com.tencent.falco.webview.offline.download.IDownLoadListener;
import com.tencent.falco.webview.offline.download.IOfflineDownLoader;
import com.tencent.falco.webview.offline.download.OfflineDownLoader;
import com.tencent.falco.webview.offline.utils.OfflineUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class BidDownLoadComponent implements IComponent, IDownLoadListener{

    private final Logger logger = LoggerFactory.getLogger("OfflineWebComponent");

    private Context mContext;

    private String mUin;

    private IBidDownLoadListener mBidDownLoadListener;

    /**
     * The lists are copy-on-write so that the helper loops can iterate while other threads add
     * entries; adds and removes also lock on this.
     */
    private List<BidDownLoadInfo> mWaitingList = new CopyOnWriteArrayList<>();

    private List<BidDownLoadInfo> mCompletedList = new CopyOnWriteArrayList<>();

    private List<BidDownLoadInfo> mFailedList = new CopyOnWriteArrayList<>();

    private IOfflineDownLoader mDownLoader = new OfflineDownLoader();

    private String[] mBids;

    private IUpdateCGI2Server mUpdateCGI2Server;

    /**
     * Counts retry rounds and is reset at the start of each downloadInternal run.
     */
    private int mFailCount = 0;

    /**
     * Runs delayed starts and every listener notification on the main thread.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * A single thread, so queued downloadInternal runs never overlap; onDestroy shuts it down.
     */
    private final ScheduledExecutorService maintainService = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public void onDestroy() {
        // After shutdown, fetch results that arrive later return without scheduling any work.
        mContext = null;
        maintainService.shutdown();
    }

    @Override
    public void onProgress(int progress) {

    }

    /**
     * The delay is in milliseconds, as postDelayed takes it, and the download starts on the main
     * thread.
     */
    public void download(long delay) {
        mUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, delay);
    }

    public void download() {
        // This is null only when setBusinessId never received a non-null array.
        final Map<String, String> bidVersionMap = generateBidAndVersionMap();
        if (bidVersionMap == null) {
            logger.error("bid list is null");
            notifyListener(null);
            return;
        }

        StringBuffer buffer = new StringBuffer("ready to download ");
        for (Map.Entry<String, String> entry : bidVersionMap.entrySet()) {
            buffer.append("bid:").append(entry.getKey()).append(", version: ")
                    .append(entry.getValue()).append("\n");
        }
        logger.info("{}", buffer);
        // The listener may run on whatever thread the update CGI uses, so the download work is
        // handed to maintainService instead of running inline.
        mUpdateCGI2Server.fetchUpdateInfo(bidVersionMap, mUin, 0, new IUpdateInfoListener() {
            @Override
            public void onComplete(final List<UpdateInfo> updateInfos) {
                if (updateInfos == null) {
                    logger.error("fetch update info is null");
                    notifyListener(null);
                    return;
                }
                if (maintainService.isShutdown()) {
                    return;
                }
                maintainService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        downloadInternal(updateInfos);
                    }
                }, 0, TimeUnit.MILLISECONDS);
            }
        });
    }

    private void downloadInternal(List<UpdateInfo> updateInfos) {
        if (updateInfos == null) {
            logger.error("down load update info is null");
            notifyListener(null);
            return;
        }

        // Clears the state left by a previous run so its results do not mix into this one.
        mWaitingList.clear();
        mCompletedList.clear();
        mFailedList.clear();

        mFailCount = 0;
        boolean isValid = false;
        for (UpdateInfo updateInfo : updateInfos) {
            if (updateInfo == null) {
                continue;
            }
            // For example, with entries {error 0, type 1}, {error 5} and {error 0, type 0}, only
            // the first one is queued.
            if (updateInfo.errorCode != 0) {
                logger.error("download update info failed bid:" + updateInfo.bussinessId +
                        " , error code :" + updateInfo.errorCode);
                continue;
            }

            if (updateInfo.type == 0) {
                logger.info("update info type is 0, do not update. bid: {}", updateInfo.bussinessId);
                continue;
            }

            isValid = true;

            logger.info("offline zip download url: {}", updateInfo.bsZipUrl);

            BidDownLoadInfo downLoadInfo = new BidDownLoadInfo();
            downLoadInfo.bid = updateInfo.bussinessId;
            // The queued URL is fullZipUrl, and onCompleted maps results back to entries by this
            // exact URL.
            downLoadInfo.url = updateInfo.fullZipUrl;
            downLoadInfo.type = updateInfo.type;

            addDownloadingState(downLoadInfo);
        }
        // When nothing was queued, the listener receives null rather than an empty list.
        if (!isValid) {
            logger.error("all offline is not need update!");
            notifyListener(null);
            return;
        }
        downloadImp();
    }

    private void downloadImp() {
        if (mWaitingList.size() == 0) {
            notifyListener(mCompletedList);
            return;
        }
        // Only the head of the list is started. It stays in the waiting list until onCompleted
        // removes it, which is how getBidDownLoadInfo can still find it by URL.
        BidDownLoadInfo downLoadInfo = mWaitingList.get(0);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "gzip");

        long curTime = System.currentTimeMillis();
        // Passes this component as the callback, and the zip lands in the temp path built from the
        // bid, for example the bid "abc" gives the temp directory followed by "abc.zip".
        mDownLoader.startDownload(mContext, downLoadInfo.url, downLoadInfo.bid,
                getTargetFile(downLoadInfo.bid), this, headers);
        // The time measured covers only the startDownload call itself, not the transfer reported
        // through onCompleted.
        logger.info("cost time: {}", System.currentTimeMillis() - curTime);
    }

    /**
     * The listener field is read when the posted task runs, so a listener set later still receives
     * the result.
     */
    private void notifyListener(final List<BidDownLoadInfo> updateInfoList) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mBidDownLoadListener != null) {
                    mBidDownLoadListener.onCompleted(updateInfoList);
                }
            }
        });
    }

    @Override
    public void onCompleted(String url,int errorCode) {
        // The entry is looked up before it is removed. If no waiting entry matches the URL, no
        // entry moves between lists, but the next step still runs.
        BidDownLoadInfo bidDownLoadInfo = getBidDownLoadInfo(url);
        if (bidDownLoadInfo != null) {
            removeDownloadingState(bidDownLoadInfo.bid);
        }

        if (errorCode == 0) {
            if (bidDownLoadInfo != null) {
                addCompletedState(bidDownLoadInfo);
            }
        } else {
            if (bidDownLoadInfo != null) {
                addFailedState(bidDownLoadInfo);
            }
            logger.error("down load failed, error code: {}", errorCode);
        }

        if (mWaitingList.size() != 0) {
            logger.error("waiting download");
            downloadImp();
        } else {
            // Trace: a first pass with failures sets the count to 1 and retries after 5 s, a
            // second sets it to 2 and retries after 10 s, and a third reaches 3 and reports only
            // the successes.
            if (mFailedList.size() > 0) {
                mFailCount++;
                if (mFailCount < 3) {
                    retryDownLoad();
                    // This clear runs only after retryDownLoad has returned, once its entries have
                    // been copied back into the waiting list.
                    mFailedList.clear();
                } else {
                    logger.error("download zip over 3 times!!!!!!!");
                    notifyListener(mCompletedList);
                }
            } else {
                logger.error("download zip success !!!!!!");
                notifyListener(mCompletedList);
            }
        }
    }

    /**
     * Duplicates are detected by a case-sensitive bid match, while removeDownloadingState matches
     * bids ignoring case.
     */
    private void addDownloadingState(BidDownLoadInfo downLoadInfo) {
        boolean isHave = false;
        for(BidDownLoadInfo info : mWaitingList) {
            if (info==null) {
                continue;
            }
            if (info.bid.equals(downLoadInfo.bid)) {
                isHave = true;
                break;
            }
        }
        if (isHave) {
            return;
        }

        synchronized (this){
            mWaitingList.add(downLoadInfo);
        }

    }

    private void removeDownloadingState(String bid) {
        BidDownLoadInfo deleteInfo = null;
        for (BidDownLoadInfo info : mWaitingList) {
            if (info == null) {
                continue;
            }
            if (info.bid.equalsIgnoreCase(bid)){
                deleteInfo = info;
            }
        }

        synchronized (this) {
            if (deleteInfo != null) {
                mWaitingList.remove(deleteInfo) ;
            }
        }
    }

    private boolean isDownloading(String bid){
        for(BidDownLoadInfo info : mWaitingList) {
            if (info == null) {
                continue;
            }
            if (info.bid.equals(bid)) {
                return true;
            }
        }
        return false;
    }

    private void addCompletedState(BidDownLoadInfo downLoadInfo) {
        boolean isHave = false;
        for(BidDownLoadInfo info : mCompletedList) {
            if (info == null) {
                continue;
            }
            if (info.bid.equals(downLoadInfo.bid)) {
                isHave = true;
                break;
            }
        }
        if (isHave) {
            return;
        }

        synchronized (this){
            mCompletedList.add(downLoadInfo);
        }
    }

    private void addFailedState(BidDownLoadInfo downLoadInfo) {
        boolean isHave = false;
        for(BidDownLoadInfo info : mFailedList) {
            if (info == null) {
                continue;
            }
            if (info.bid.equals(downLoadInfo.bid)) {
                isHave = true;
                break;
            }
        }
        if (isHave) {
            return;
        }

        synchronized (this){
            mFailedList.add(downLoadInfo);
        }
    }

    /**
     * Only entries still in the waiting list are searched, so lookups must happen before the entry
     * is removed.
     */
    private BidDownLoadInfo getBidDownLoadInfo(String url) {
        for (BidDownLoadInfo info : mWaitingList) {
            if (info == null) {
                continue;
            }
            if (info.url.equals(url)) {
                return info;
            }
        }
        return null;
    }

    private void retryDownLoad(){
        logger.info("retry download {}", mFailCount);
        // The sleep blocks the thread that called into this method, which is the thread delivering
        // onCompleted.
        if (mFailCount == 1) { // 休息5s
            logger.info("delay 5s retry download zip");

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            logger.error("delay 10s retry download zip");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Failed entries are requeued with their original URL and type, and then the next download
        // starts.
        for (BidDownLoadInfo info : mFailedList) {
            if (info == null) {
                continue;
            }
            addDownloadingState(info);
        }
        downloadImp();
    }

    private String getTargetFile(String bid) {
        if (bid == null) {
            return null;
        }
        // The bid and ".zip" are appended straight to the temp directory string, with no separator
        // added here.
        return OfflineUtils.getTempDir(bid, mContext) + bid +".zip";
    }

    private Map<String, String> generateBidAndVersionMap() {
        if (mBids == null) {
            return null;
        }
        Map<String, String> bidAndVersionInfo = new HashMap<>();

        for (int i = 0; i < mBids.length; i++) {
            String bid = mBids[i];
            if (bid == null) {
                continue;
            }

            int version = 0;
            // The version comes from the stored config's "version" field. It is 0 when the config
            // or the field is missing, so a missing config sends the string "0".
            JSONObject configInfo = OfflineUtils.getConfig(bid, mContext);
            if (configInfo != null) {
                version = configInfo.optInt("version", 0);
            }
            bidAndVersionInfo.put(bid, String.valueOf(version));
        }
        return bidAndVersionInfo;
    }

    public void setDownLoadListener(IBidDownLoadListener listener) {
        mBidDownLoadListener = listener;
    }

    public void setUin(String uin) {
        mUin = uin;
    }

    public void setBusinessId(String... bids) {
        // A null argument is ignored, which keeps any ids set earlier.
        if (bids == null) {
            return;
        }
        mBids = bids;
    }

    public void setUpdateCGI(IUpdateCGI2Server updateCGI) {
        mUpdateCGI2Server = updateCGI;
    }

    /**
     * The constructor calls onCreate, so the built component already holds the context, and build
     * returns the same instance on every call.
     */
    public static class Builder {

        BidDownLoadComponent mBidDownLoadComponent;

        public Builder(Context context) {
            mBidDownLoadComponent = new BidDownLoadComponent();
            mBidDownLoadComponent.onCreate(context);
        }

        public Builder setUpdateCGI( IUpdateCGI2Server updateCGI) {
            mBidDownLoadComponent.setUpdateCGI(updateCGI);
            return this;
        }

        public Builder setDownLoadListener(IBidDownLoadListener listener) {
            mBidDownLoadComponent.setDownLoadListener(listener);
            return this;
        }

        public Builder setUin(String uin) {
            mBidDownLoadComponent.setUin(uin);
            return this;
        }

        public Builder setBusinessId(String... bids) {
            mBidDownLoadComponent.setBusinessId(bids);
            return this;
        }

        public BidDownLoadComponent build() {
            return mBidDownLoadComponent;
        }
    }
}
