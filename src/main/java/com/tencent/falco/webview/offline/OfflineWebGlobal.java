/*
 * Starts downloads of offline web packages for one or many business ids, and deletes them again.
 * Builder collects options and hands them to OfflineWebGlobalImp. OfflineWebGlobalImp rejects bad
 * delays, invalid or internal ids and ids updated too recently, then drives a BidDownLoadComponent
 * backed by an UpdateInfoCheckComponent. The listener hears back through onCompleted: null when a
 * request is rejected, otherwise the download result. With auto-unzip on, that result is first
 * unzipped on the shared maintenance thread and then posted to the main thread. Deletion runs on
 * that same thread and resets the stored update time.
 */
package com.tencent.falco.webview.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.falco.webview.offline.component.dowload.BidDownLoadComponent;
import com.tencent.falco.webview.offline.component.dowload.BidDownLoadInfo;
import com.tencent.falco.webview.offline.component.dowload.IBidDownLoadListener;
import com.tencent.falco.webview.offline.component.update.UpdateInfoCheckComponent;
import com.tencent.falco.webview.offline.component.utils.Utils;
import com.tencent.falco.webview.offline.utils.OfflineUtils;
import com.tencent.falco.webview.offline.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class OfflineWebGlobal {

    /**
     * One thread shared by unzip and delete work, so these tasks run one at a time in the order
     * they were scheduled.
     */
    private static final ScheduledExecutorService maintainService = Executors.newSingleThreadScheduledExecutor();
    private static final String PREF_FILE = "local_html";
    /**
     * Default minimum gap between update checks, in minutes, used when a package config has no
     * readable frequency.
     */
    private static final int FREQUENCY_TIME = 30;
    private static final int DEFAULT_DELAY_CHECKUP_TIME = 5;//5s
    /**
     * Upper bound for the delay in seconds; download multiplies the delay by 1000 before passing
     * it on.
     */
    private static final int MAX_DELAY_CHECKUP_TIME = 60;//1min
    private static final Logger logger = LoggerFactory.getLogger("OfflineWebGlobal");

    /**
     * Creates both the SD and the data root directories up front; checkParams later creates only
     * the one a given id is stored in.
     */
    public static void init(Context context) {
        OfflineUtils.initDir(OfflineUtils.getSDRootDir(context));
        OfflineUtils.initDir(OfflineUtils.getDataRootDir(context));
    }

    /**
     * 建立必要的目录
     */
    private static boolean checkOfflineDir(String businessId, Context context) {
        // The root is picked by where the id's package is stored; the boolean from initDir decides
        // checkParams' error code 3.
        if (OfflineUtils.isStoreInSD(businessId, context)) {
            return OfflineUtils.initDir(OfflineUtils.getSDRootDir(context));
        } else {
            return OfflineUtils.initDir(OfflineUtils.getDataRootDir(context));
        }
    }

    private static long getLastUpTime(Context context, String businessId) {
        return Utils.getLastUpTime(context, businessId);
    }

    /**
     * Storing 0, as deletion does, makes the elapsed time in checkFrequency very large, so the
     * next frequency check passes.
     */
    private static void updateLastUpTime(Context context, String businessId, long now) {
        Utils.updateLastUpTime(context, businessId, now);
    }

    private static void updateLastUpTime(Context context, String businessId) {
        updateLastUpTime(context, businessId, System.currentTimeMillis());
    }

    /**
     * Only loadOfflineWeb and deleteOfflineWeb act, and each creates a fresh OfflineWebGlobalImp.
     */
    public static class Builder {

        private Context mContext;
        private String mBusinessId;
        /**
         * When set, this list takes precedence over mBusinessId for both loading and deletion.
         */
        private String[] mBusinessIds;
        private String mUin = "0";
        private boolean mIsAutoUnzip = false;
        private boolean mIsBackUp = false;
        private boolean mIsForced = false;
        /**
         * Seconds before the download starts; it defaults to 0 and must stay within 0..60.
         */
        private int mDelayTime;
        /**
         * Stays null unless setLoadListener is called; a load made with it null returns early
         * without downloading or calling back.
         */
        private IBidDownLoadListener mLoadListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setBusinessId(String businessId) {
            mBusinessId = businessId;
            return this;
        }

        public Builder setBusinessIds(String... businessIds) {
            mBusinessIds = businessIds;
            return this;
        }

        public Builder setUin(String uin) {
            mUin = uin;
            return this;
        }

        public Builder setDelayTime(int delayTime) {
            mDelayTime = delayTime;
            return this;
        }

        public Builder setAutoUnzip(boolean autoUnzip) {
            mIsAutoUnzip = autoUnzip;
            return this;
        }

        public Builder setForced(boolean forced) {
            mIsForced = forced;
            return this;
        }

        public Builder setBackUp(boolean backUp) {
            mIsBackUp = backUp;
            return this;
        }

        /**
         * A null listener is replaced by one that only logs, so callers that don't care still pass
         * the non-null check in OfflineWebGlobalImp.
         */
        public Builder setLoadListener(IBidDownLoadListener loadListener) {
            if (loadListener != null) {
                mLoadListener = loadListener;
            } else {
                mLoadListener = new IBidDownLoadListener() {
                    @Override
                    public void onCompleted(List<BidDownLoadInfo> bidInfos) {
                        logger.error("user not care call back!");
                    }
                };
            }
            return this;
        }

        public void loadOfflineWeb() {
            // With neither a list nor a single id there is nothing to load, and no callback is
            // made.
            if (mBusinessIds == null && TextUtils.isEmpty(mBusinessId)) {
                return;
            }
            if (mBusinessIds == null) {
                new OfflineWebGlobalImp().loadOfflineWeb(mContext, mBusinessId, mUin, mDelayTime, mIsAutoUnzip, mIsForced, mLoadListener);
            } else {
                new OfflineWebGlobalImp().loadMultiOfflineWeb(mContext, mUin, mDelayTime, mIsAutoUnzip, mIsForced, mLoadListener, mBusinessIds);
            }
        }

        public void deleteOfflineWeb() {
            if (mBusinessIds == null) {
                new OfflineWebGlobalImp().deleteOfflineWeb(mContext, mBusinessId);
            } else {
                new OfflineWebGlobalImp().deleteOfflineWeb(mContext, mBusinessIds);
            }
        }

    }

    private static class OfflineWebGlobalImp {

        /**
         * Checks run in the order delay, parameters, frequency, and each failure calls
         * onCompleted(null) synchronously. isForced skips only the frequency check. Example: a
         * delaytime of 61 or -1 is refused, while 60 is allowed.
         */
        public void loadOfflineWeb(final Context context, String businessId, String uin, int delaytime, final boolean isAutoUnzip, final boolean isForced, final IBidDownLoadListener listener) {
            if (listener == null) {
                logger.error("回调 is null");
                return;
            }
            if (delaytime > MAX_DELAY_CHECKUP_TIME || delaytime < 0) {
                listener.onCompleted(null);
                logger.error("businessId: {}, error msg:delay time out > 1 hour, error code: {}", businessId, 16);
                return;
            }
            if (!checkParams(context, businessId)) {
                listener.onCompleted(null);
                logger.error("checkParams is not valid.");
                return;
            }
            if (!isForced && !checkFrequency(businessId, context)) {
                listener.onCompleted(null);
                logger.error("checkFrequency is not valid.");
                return;
            }
            download(context, uin, isAutoUnzip, delaytime, listener, businessId);
        }

        /**
         * Empty, invalid and too-recent ids are dropped silently rather than failing the call, and
         * the listener then gets one result for the whole surviving set. Example: ids a, empty and
         * b, where b was updated 10 minutes ago under a 30-minute frequency, download only a.
         */
        public void loadMultiOfflineWeb(final Context context, String uin, int delaytime, final boolean isAutoUnzip, final boolean isForced, final IBidDownLoadListener listener, final String... businessIds) {
            if (listener == null) {
                logger.error("回调 is null");
                return;
            }
            if (delaytime > MAX_DELAY_CHECKUP_TIME || delaytime < 0) {
                listener.onCompleted(null);
                logger.error("error msg:delay time out > 1 hour, error code: {}", 16);
                return;
            }
            if (businessIds == null) {
                logger.error("businessIds is null");
                listener.onCompleted(null);
                return;
            }
            final List<String> validBids = new ArrayList<>();
            StringBuffer stringBuffer = new StringBuffer("download bids: ");
            for (int i = 0; i < businessIds.length; i++) {
                if (TextUtils.isEmpty(businessIds[i])) {
                    continue;
                }
                if (!checkParams(context, businessIds[i])) {
                    continue;
                }
                if (!isForced && !checkFrequency(businessIds[i], context)) {
                    continue;
                }
                validBids.add(businessIds[i]);
                stringBuffer.append(businessIds[i]).append(" ");
            }
            logger.error(stringBuffer.toString());
            // Only when every id was dropped does the caller get onCompleted(null).
            if (validBids.size() == 0) {
                logger.error("not valid bids");
                listener.onCompleted(null);
                return;
            }
            String[] validBidStrings = new String[validBids.size()];
            for (int i = 0; i < validBids.size(); i++) {
                validBidStrings[i] = validBids.get(i);
            }
            download(context, uin, isAutoUnzip, delaytime, listener, validBidStrings);
        }

        /**
         * Elapsed time is truncated to whole minutes and compared with the package's frequency,
         * which defaults to 30. Example: a last update 29 minutes 59 seconds ago gives 29, below
         * 30, so the id is skipped; at exactly 30 it passes. A frequency that fails to parse keeps
         * the default.
         */
        private boolean checkFrequency(String businessId, Context context) {
            //检测是否离更新时间到
            long timeFrequency = FREQUENCY_TIME;
            JSONObject object = OfflineUtils.getConfig(businessId, context);
            if (object != null) {
                try {
                    timeFrequency = object.getLong("frequency");
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
            logger.info("businessId: {}, update freq: {}", businessId, timeFrequency);
            long lastUpTime = getLastUpTime(context, businessId);
            long cur = System.currentTimeMillis();
            long realFrequency = (cur - lastUpTime) / (1000 * 60);
            logger.info("checkUpdate check freq: {}, time: ", timeFrequency, realFrequency);
            if (realFrequency < timeFrequency) {
                logger.error("未到更新时间, businessId {}, update Time: {}", businessId, realFrequency);
                return false;
            }
            return true;
        }

        private boolean checkParams(Context context, String businessId) {
            // Logged error codes are 1 for a missing context or id, 15 for internal ids and 3 when
            // the storage root cannot be created. Creating that root is a side effect of a passing
            // check.
            if (context == null || TextUtils.isEmpty(businessId)) {
                logger.error("businessId {}, error code: {}", businessId, 1);
                return false;
            }
            if (OfflineUtils.isBid4Internal(businessId)) {
                logger.error("businessId {}, error code: {}", businessId, 15);
                return false;
            }
            if (!checkOfflineDir(businessId, context)) {
                logger.error("businessId {}, error code: {}", businessId, 3);
                return false;
            }
            return true;
        }

        /**
         * Builds fresh components on each call and starts the download after delaytime seconds,
         * converted to milliseconds; for example, 5 becomes 5000.
         */
        private void download(final Context context, String uin, final boolean isAutoUnzip, int delaytime, final IBidDownLoadListener loadListener, String... bids) {
            final UpdateInfoCheckComponent updateInfoCheckComponent = new UpdateInfoCheckComponent.Builder(context).build();
            final BidDownLoadComponent bidDownLoadComponent = new BidDownLoadComponent.Builder(context)
                    .setBusinessId(bids)
                    .setUin(uin)
                    .setUpdateCGI(updateInfoCheckComponent)
                    .build();
            // Both components are released once it reports. With isAutoUnzip, unzipping runs on
            // maintainService and the result is posted to the main thread afterwards.
            bidDownLoadComponent.setDownLoadListener(new IBidDownLoadListener() {
                @Override
                public void onCompleted(final List<BidDownLoadInfo> bidDownLoadInfos) {
                    // Both components are released before any unzip work, so they are freed on the
                    // result whatever happens afterwards.
                    bidDownLoadComponent.onDestroy();
                    updateInfoCheckComponent.onDestroy();
                    // Without auto-unzip, the listener is called on whatever thread the download
                    // component reports on.
                    if (isAutoUnzip) {
                        //解压操作
                        maintainService.schedule(new Runnable() {
                            @Override
                            public void run () {
                                for (BidDownLoadInfo bidDownLoadInfo : bidDownLoadInfos) {
                                    // A failed unzip leaves isUnzip unchanged and the entry is
                                    // still delivered, so listeners should read that flag.
                                    if (bidDownLoadInfo != null && OfflineUtils.unZip(bidDownLoadInfo.bid, context)) {
                                        bidDownLoadInfo.isUnzip = true;
                                    }
                                }
                                // Posting to the main looper returns the result to the main thread
                                // once the unzip loop has finished.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadListener.onCompleted(bidDownLoadInfos);
                                    }
                                });
                            }
                        }, 0, TimeUnit.MILLISECONDS);
                    } else {
                        loadListener.onCompleted(bidDownLoadInfos);
                    }
                }
            });
            logger.info("download delayTime(s): {}", delaytime);
            bidDownLoadComponent.download(delaytime * 1000);
        }

        /**
         * 删除离线化包的指定业务id
         */
        private void deleteOfflineWeb(final Context context, final String... businessIds) {
            // Deletion is queued on maintainService, so it waits behind any unzip already
            // scheduled there while the caller returns at once.
            if (businessIds == null) {
                return;
            }
            maintainService.schedule(new Runnable() {
                @Override
                public void run() {
                    for(int i = 0; i < businessIds.length; ++i) {
                        // For each id, its JS config is flagged as changed and the unpacked and
                        // backup directories and the temp zip are removed. Then the stored last
                        // update time and the expiry value are both set to 0.
                        PreloadJsFrameHelper.getInstance().setBizJsConfigChange(businessIds[i]);
                        Util.deleteDirectory(OfflineUtils.getHtmlDir(businessIds[i], context) + businessIds[i]);
                        Util.deleteDirectory(OfflineUtils.getBackUpDir(businessIds[i], context) + businessIds[i]);
                        String TempPath = OfflineUtils.getTempDir(businessIds[i], context) + businessIds[i] + ".zip";
                        Util.deleteFile(TempPath);
                        updateLastUpTime(context, businessIds[i], 0);
                        UpdateInfoCheckComponent.UpdateExpireChecker.updateExpire(context, businessIds[i], 0);
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
        }

    }

}
