/*
 * Decides, for one business id and source URL, whether the page can be served from a locally
 * installed offline package, and reports the resulting URL and load mode to a listener on the main
 * thread. doTransfer queues the work on a single-thread executor. checkConfigVersion drops
 * packages marked expired, unpacks any pending zip, reads the bundled asset config and compares
 * versions, copying and unpacking the asset zip when it is newer; urlTransfer then builds the
 * rewritten URL. checkConfigSecurity verifies the package files and falls back to the source URL
 * with mode 0 on failure. These steps write the mConfig fields and mTransferUrl in that order, and
 * each doTransfer notifies the listener once.
 */
package com.tencent.falco.webview.offline.component.urltransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.falco.webview.offline.PreloadJsFrameHelper;
import com.tencent.falco.webview.offline.component.IComponent;
import com.tencent.falco.webview.offline.component.update.UpdateInfoCheckComponent;
import com.tencent.falco.webview.offline.utils.OfflineSecurity;
import com.tencent.falco.webview.offline.utils.OfflineUtils;
import com.tencent.falco.webview.offline.utils.Util;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

/**
 * The Builder setters must have supplied the business id, source URL and listener before
 * doTransfer runs.
 */
public class UrlTransferComponent implements IComponent {
    private static final String TAG = "OfflineWebComponent";
    private final Logger logger = LoggerFactory.getLogger(TAG);

    /**
     * verifyType values from the package config: ONE verifies only the page file and applies only
     * with loadmode 2, while ALL, the default, verifies every file.
     */
    private static final int VERIFY_FILE_TYPE_ONE = 1;
    private static final int VERIFY_FILE_TYPE_ALL = 0;

    private Context mContext;
    private String mBusinessId;
    private IUrlTransferListener mUrlTransferListener;

    private String mSrcUrl;
    private String mTransferUrl;
    /**
     * Set once the bundled asset config's expired timestamp has passed, which stops the asset
     * package from being copied; it is never reset on this instance.
     */
    private boolean mIsAssetExpired = false;
    /**
     * Config of the installed package; it is set to null whenever the package directory is deleted
     * for expiry.
     */
    private JSONObject mConfigFromSD;
    private JSONObject mConfigFromAssets;

    public static class Builder {

        UrlTransferComponent mUrlTransferComponent = new UrlTransferComponent();

        public Builder(Context context) {
            mUrlTransferComponent.onCreate(context);
        }

        public Builder setBusinessId(String businessId) {
            mUrlTransferComponent.setBusinessId(businessId);
            return this;
        }

        public Builder setTransferUrl(String url) {
            mUrlTransferComponent.setTransferUrl(url);
            return this;
        }

        public Builder setTransferListener(IUrlTransferListener listener) {
            mUrlTransferComponent.setTransferListener(listener);
            return this;
        }

        public Builder setBackUp(boolean backUp) {
            mUrlTransferComponent.setBackUp(backUp);
            return this;
        }

        public UrlTransferComponent build() {
            return mUrlTransferComponent;
        }
    }

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public void onDestroy() {
        // Clearing the context is queued on the worker rather than done directly, so a transfer
        // already queued finishes with a valid Context before it is cleared.
        maintainService.execute(new Runnable() {
            @Override
            public void run() {
                mContext = null;
            }
        });
        maintainService.shutdown();
    }

    public void setBusinessId(String businessId) {
        mBusinessId = businessId;
    }

    public void setTransferUrl(String url) {
        mSrcUrl = url;
    }

    public void setTransferListener(IUrlTransferListener listener) {
        mUrlTransferListener = listener;
    }

    public void setBackUp(boolean backUp) {
    }

    public void doTransfer() {

        maintainService.schedule(new Runnable() {
            @Override
            public void run() {
                if (checkConfigVersion()) {
                    checkConfigSecurity();
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Treats the installed package as expired if UpdateExpireChecker flagged it, or if its
     * config's expired millisecond timestamp has passed (0 or missing means no limit). On expiry
     * it marks the JS config changed, deletes the package directory, clears mConfigFromSD and
     * resets the flag to NOR.
     */
    private void checkHtmlDirVersion() {
        long currentMsTime = System.currentTimeMillis();
        mConfigFromSD = OfflineUtils.getConfig(mBusinessId, mContext);

        if (mConfigFromSD != null) {
            boolean isExpired = false;
            int expiredType = UpdateInfoCheckComponent.UpdateExpireChecker.getExpire(mContext, mBusinessId);

            if (expiredType == UpdateInfoCheckComponent.UpdateExpireChecker.EXPIRED_CODE_EXP) {
                isExpired = true;
            } else {
                long expired = mConfigFromSD.optLong("expired", 0);
                if (expired > 0) {
                    if (currentMsTime > expired) {
                        isExpired = true;
                        logger.info("比较当前之间之后，还是超时!!");
                    }
                }

            }

            if (isExpired) {
                PreloadJsFrameHelper.getInstance().setBizJsConfigChange(mBusinessId);
                String bizHtmlDir = OfflineUtils.getHtmlDir(mBusinessId, mContext);
                Util.deleteDirectory(bizHtmlDir + mBusinessId);
                mConfigFromSD = null;
                UpdateInfoCheckComponent.UpdateExpireChecker.updateExpire(mContext, mBusinessId,
                        UpdateInfoCheckComponent.UpdateExpireChecker.EXPIRED_CODE_NOR);
                logger.info("offline expire =1 超时!!删除本地路径");
            }
        }
    }

    /**
     * Runs only when unZip reports that a pending zip was unpacked; the freshly installed config
     * replaces mConfigFromSD and is dropped again if its expired timestamp has passed.
     */
    private void checkTempDirVersion() {
        long currentMsTime = System.currentTimeMillis();
        if (OfflineUtils.unZip(mBusinessId, mContext)) {
            PreloadJsFrameHelper.getInstance().setBizJsConfigChange(mBusinessId);
            mConfigFromSD = OfflineUtils.getConfig(mBusinessId, mContext);
            if (mConfigFromSD != null) {
                long expired = mConfigFromSD.optLong("expired", 0);
                if (expired > 0 && currentMsTime > expired) {
                    logger.info("zip expire =1 trans Url: 已过期");
                    String bizHtmlDir = OfflineUtils.getHtmlDir(mBusinessId, mContext);
                    Util.deleteDirectory(bizHtmlDir + mBusinessId);
                    mConfigFromSD = null;
                }
            }
        }
    }

    /**
     * Only records whether the asset package is past its expired time; the asset config itself
     * stays in mConfigFromAssets for the version comparison.
     */
    private void checkAssetsVersion() {
        long currentMsTime = System.currentTimeMillis();
        mConfigFromAssets = OfflineUtils.getAssetConfig(mContext, mBusinessId);
        if (mConfigFromAssets != null) {
            long expired = mConfigFromAssets.optLong("expired", 0);
            if (expired > 0 && currentMsTime > expired) {
                mIsAssetExpired = true;
            }
        }
    }

    // Checks whether the local offline web package can be used
    private boolean isLocalOfflineWebValid() {
        // Versions default to 0. If both are 0 the result is false, and if installed is at least
        // asset it is true. When the asset is newer and not expired, its zip is copied and
        // unzipped and the config reread. For example, installed 3 and asset 5 with a successful
        // copy give 5, so true; an expired asset 5 leaves 3 and gives false.
        int configVersion = 0;
        int assertConfigViersion = 0;

        if (mConfigFromSD != null) {
            configVersion = mConfigFromSD.optInt("version", 0);
        }

        if (mConfigFromAssets != null) {
            assertConfigViersion = mConfigFromAssets.optInt("version", 0);
        }

        logger.info("transfer url : assetConfig = {}, configViersion = {}", assertConfigViersion,
                configVersion);

        // With no asset package, any installed version above 0 passes the next check.
        if (assertConfigViersion == 0 && configVersion == 0) {
            logger.info("transfer: 情况1：assets下面没有打包，同时data目录下也没有，走网络");
            return false;
        }

        if (configVersion >= assertConfigViersion) {
            logger.info("transfer: config 包是最新的 不需要用assets包..");
            return true;
        }

        if (configVersion < assertConfigViersion && !mIsAssetExpired) {
            logger.info("transfer: 情况2： assets 下面有内容，data下面还没有复制或版本比较旧");
            if (!copyAssetsZip2OfflineZipDir()) {
                logger.error("copy asset zip to offline zip dir failed");
            } else {
                if (!OfflineUtils.unZip(mBusinessId, mContext)) {
                    logger.error("copy  offline zip uzip failed");
                } else {
                    mConfigFromSD = OfflineUtils.getConfig(mBusinessId, mContext);
                    if (mConfigFromSD == null) {
                        logger.error("copy  offline zip config is null");
                    } else {
                        configVersion = mConfigFromSD.optInt("version", 0);
                    }
                }
            }
        }

        // Reached only when the asset is newer; the versions match only if the copy and unzip
        // produced exactly the asset version.
        if (configVersion != assertConfigViersion) {
            logger.info("transfer url: 执行解压更新失败，走网络");
            return false;
        }

        return true;
    }

    private void urlTransfer() {
        int loadMode;
        int configVersion;
        if (mConfigFromSD != null) {
            loadMode = mConfigFromSD.optInt("loadmode", 1);
            configVersion = mConfigFromSD.optInt("version", 0);
        } else {
            loadMode = 1;
            configVersion = 0;
        }

        mTransferUrl = mSrcUrl;
        //这里不用考虑是否过期的问题。因为前面已经校验过了
        String subUrl = OfflineUtils.getAbsoluteUrlPath(mSrcUrl); // 相对路径
        if (loadMode == 2) {
            // An _lv already present in the source URL is left as is rather than added twice.
            if (!mTransferUrl.contains("_lv=")) {
                mTransferUrl = OfflineUtils.addParamToUrl(mTransferUrl, "_lv=" + configVersion);
            }
        } else {
            String rootDir = OfflineUtils.getHtmlDir(mBusinessId, mContext);
            int index = mSrcUrl.indexOf(":");
            String http_url = mSrcUrl.substring(index + 3);
            mTransferUrl = "file://" + rootDir + mBusinessId + "/" + http_url;
            if (!mTransferUrl.contains("_lv=")) {
                mTransferUrl = OfflineUtils
                        .addParamToUrl(mTransferUrl, "_lv=" + configVersion + "&_t=" + System.currentTimeMillis());
            }
            String filePath = rootDir + mBusinessId + "/" + subUrl;
            File file = new File(filePath);
            if (!file.exists()) {
                mTransferUrl = mSrcUrl;
            }
        }
    }

    /**
     * Order matters: expiry cleanup comes first so a stale package is not counted, then the
     * pending zip, then the asset config, because isLocalOfflineWebValid compares the results of
     * all three. A false return has already notified the listener with the source URL and mode 0.
     */
    private boolean checkConfigVersion() {
        String htmlRoot = OfflineUtils.getHtmlDir(mBusinessId, mContext);

        if (TextUtils.isEmpty(htmlRoot)) {
            // do transfer callback not use offline web
            notifyListener(mSrcUrl, 0);
            logger.error("Html Rootdir is null");
            return false;
        }

        checkHtmlDirVersion();

        checkTempDirVersion();

        checkAssetsVersion();

        if (!isLocalOfflineWebValid()) {
            // do transfer callback not use offline web
            deleteHtml5Dir(mBusinessId);
            notifyListener(mSrcUrl, 0);
            return false;
        }

        urlTransfer();

        return true;
    }

    /**
     * Reports the config's loadmode (default 1), or 3 when loadmode 2 with verifyType ONE passes
     * single-file verification, or 0 on any verification failure. If the package directory is
     * absent, nothing is verified and whatever mTransferUrl holds is reported.
     */
    private boolean checkConfigSecurity() {

        int loadMode = 1;
        int verifyType = VERIFY_FILE_TYPE_ALL;
        //获取校验类型
        if (mConfigFromSD != null) {
            verifyType = mConfigFromSD.optInt("verifyType", VERIFY_FILE_TYPE_ALL);
            loadMode = mConfigFromSD.optInt("loadmode", 1);
        }

        String libRootPath = OfflineUtils.getHtmlDir(mBusinessId, mContext) + mBusinessId;
        boolean isPass = false;
        //这里不用考虑是否过期的问题。因为前面已经校验过了
        String subUrl = OfflineUtils.getAbsoluteUrlPath(mSrcUrl); // 相对路径
        File html5Path = new File(libRootPath);
        //获取校验方式
        if (html5Path.exists()) {
            if (loadMode == 2 && (verifyType == VERIFY_FILE_TYPE_ONE)) {
                // An empty relative path cannot be verified, so isPass stays false and the failure
                // branch reports mode 0.
                if (!TextUtils.isEmpty(subUrl)) {
                    //走软更且仅校验主文件
                    loadMode = 3;
                    isPass = OfflineSecurity.verifyIndex(subUrl, libRootPath, mBusinessId);
                }
            } else {
                // 默认走文件全部校验
                isPass = OfflineSecurity.verify(libRootPath, mBusinessId);
            }

            // 校验失败后 清除下载路径（用于保证下次不走本地），并回调给开发者加载
            if (!isPass) {
                logger.info("doTransUrl: 校验失败");
                //校验失败
                deleteHtml5Dir(mBusinessId);
                mTransferUrl = mSrcUrl;
                loadMode = 0;
                logger.info("trans VerifyFile fail : {}", mBusinessId);
            }

        }
        notifyListener(mTransferUrl, loadMode);
        return true;
    }

    /**
     * Writes the same 'local_html' file and offline_expire_ key as UpdateExpireChecker, setting
     * the flag to 0 (NOR) and offline_last_up_ to 0, after deleting the package directory.
     */
    private void deleteHtml5Dir(String bid) {
        PreloadJsFrameHelper.getInstance().setBizJsConfigChange(mBusinessId);
        String bizHtmlDir = OfflineUtils.getHtmlDir(bid, mContext);
        Util.deleteDirectory(bizHtmlDir + bid);
        SharedPreferences sp = mContext.getSharedPreferences("local_html", Context.MODE_PRIVATE);
        String key_last_up = "offline_last_up_" + mBusinessId;
        String key_expired = "offline_expire_" + mBusinessId;

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key_last_up, 0);
        editor.putInt(key_expired, 0);
        editor.apply();
    }

    /**
     * Posts to the main looper so the listener runs on the UI thread; mUrlTransferListener is read
     * when the post runs, not when it is queued.
     */
    private void notifyListener(final String url, final int mode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                logger.info("do transfer url mode: {}", mode);
                if (mUrlTransferListener != null) {
                    mUrlTransferListener.onCompleted(url, mode);
                }
            }
        });
    }

    /**
     * Copies the bundled <bid>.zip into this business's temp directory, after which
     * isLocalOfflineWebValid calls unZip; an empty temp path counts as failure.
     */
    private boolean copyAssetsZip2OfflineZipDir() {
        String zipDir = OfflineUtils.getTempDir(mBusinessId, mContext);
        if (TextUtils.isEmpty(zipDir)) {
            return false;
        }
        return OfflineUtils.copyAssetsFile(mContext, mBusinessId + ".zip", zipDir + mBusinessId + ".zip");
    }

    /**
     * A single worker thread serialises transfers, and onDestroy's queued context reset runs after
     * any transfer already submitted.
     */
    private final ScheduledExecutorService maintainService =
            Executors.newSingleThreadScheduledExecutor();

}
