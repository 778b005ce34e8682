/*
 * Asks a remote check endpoint which offline web packages need updating and turns its JSON reply
 * into UpdateInfo objects. fetchUpdateInfo hands the work to a single-thread scheduled executor.
 * There, fetchUpdateInfoInternal builds a GET query from the app version, device fields, the
 * caller's business-to-version map and the package versions found on local disk. It runs the
 * request synchronously through OkHttp and parses the body with getTransferInfoList and
 * getTransferInfo. The caller's listener is posted to the main looper, and null is reported on
 * failure. Parsing also writes SharedPreferences, recording last-update times and expiry flags
 * that UrlTransferComponent reads later; onCreate must supply the Context before a fetch, and
 * onDestroy clears it and stops the executor.
 */
package com.tencent.falco.webview.offline.component.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.falco.webview.offline.component.IComponent;
import com.tencent.falco.webview.offline.component.utils.Utils;
import com.tencent.falco.webview.offline.utils.FalcoRequest;
import com.tencent.falco.webview.offline.utils.OfflineUtils;
import com.tencent.falco.webview.offline.utils.OkHttpUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the component lifecycle and the server update call; instances come from Builder,
 * which binds the Context at construction.
 */
public class UpdateInfoCheckComponent implements IComponent, IUpdateCGI2Server {

    protected static final String CHECK_UP_URL = "https://offline.example/offline/check";

    private static final String TAG = "OfflineWebComponent";
    private final Logger logger = LoggerFactory.getLogger(TAG);

    /**
     * Set by onCreate and cleared by onDestroy; fetchUpdateInfoInternal reports null and
     * getLocalOfflineVersions returns null when it is missing.
     */
    private Context mContext = null;

    /**
     * Creates the component and calls onCreate with the given Context at once, so build returns an
     * instance ready for fetchUpdateInfo.
     */
    public static class Builder {

        UpdateInfoCheckComponent mUpdateInfoCheckComponent = new UpdateInfoCheckComponent();

        public Builder(Context context) {
            mUpdateInfoCheckComponent.onCreate(context);
        }

        public UpdateInfoCheckComponent build() {
            return mUpdateInfoCheckComponent;
        }
    }

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public void onDestroy() {
        mContext = null;
        // A fetch already queued may still run after shutdown; it then finds mContext null and
        // reports null.
        maintainService.shutdown();
    }

    @Override
    public void fetchUpdateInfo(final Map<String, String> bizHverMap, final String uin, final int source,
            final IUpdateInfoListener infoListener) {
        // Scheduling on a shut-down executor throws RejectedExecutionException, so this checks
        // first and still delivers a null result through the main looper, so the caller hears
        // back.
        if (maintainService.isShutdown()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (infoListener != null) {
                        infoListener.onComplete(null);
                    }
                }
            });
            return;
        }
        // Zero delay on a single worker thread means fetches run one at a time, queued behind any
        // earlier fetch.
        maintainService.schedule(new Runnable() {
            @Override
            public void run() {
                // The inner listener is invoked on the worker thread and re-posts the result, so
                // the caller's listener runs on the main thread.
                fetchUpdateInfoInternal(bizHverMap, uin, source, new IUpdateInfoListener() {
                    @Override
                    public void onComplete(final List<UpdateInfo> updateInfos) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (infoListener != null) {
                                    infoListener.onComplete(updateInfos);
                                }
                            }
                        });
                    }
                });
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the worker thread and blocks on network I/O; each early exit reports null through
     * infoListener.
     */
    private void fetchUpdateInfoInternal(Map<String, String> bizHverMap, String uin, int source,
            IUpdateInfoListener infoListener) {
        if (bizHverMap == null || bizHverMap.size() == 0) {
            logger.error("update info data is null");
            infoListener.onComplete(null);
            return;
        }

        // Empty defaults keep the query well-formed when the version lookup or encoding below
        // fails; the affected parameters are then sent empty.
        String qver = "";
        String osbrand = "";
        String osmodel = "";
        String osrelease = "";

        if (mContext == null) {
            logger.error("update info context is null");
            infoListener.onComplete(null);
            return;
        }

        try {
            qver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Device strings are URL-encoded because they can contain spaces or reserved
            // characters; SDK_INT is numeric and is appended raw.
            osbrand = URLEncoder.encode(Build.BRAND, "UTF-8");
            osmodel = URLEncoder.encode(Build.MODEL, "UTF-8");
            osrelease = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");

        } catch (Exception e) {
            logger.error("encode error", e);
        }

        StringBuffer url = new StringBuffer(CHECK_UP_URL);
        url.append("?qver=");
        url.append(qver);
        url.append("&pf=3");
        url.append("&osver=");
        url.append(Build.VERSION.SDK_INT);
        url.append("&osrelease=");
        url.append(osrelease);
        url.append("&osbrand=");
        url.append(osbrand);
        url.append("&osmodel=");
        url.append(osmodel);
        url.append("&source=");
        url.append(source + "");
        url.append("&bsdiff=1");
        url.append("&delta=1");
        url.append("&uin=");
        url.append(uin);
        url.append("&t=");
        // The current time in milliseconds is appended, making each request URL differ from the
        // last.
        url.append(System.currentTimeMillis());

        // One business is sent as separate hver and biz parameters, with the key trimmed. Several
        // are packed into one biz_hver value. For example, {a:1, b:2} becomes a_1|b_2 before
        // URL-encoding, in the map's iteration order.
        if (bizHverMap.size() == 1) {
            for (String key : bizHverMap.keySet()) {
                String hver = bizHverMap.get(key);
                url.append("&hver=");
                url.append(hver);
                url.append("&biz=");
                url.append(key.trim());
                // The loop only serves to pull the sole entry out of a one-element map.
                break;
            }
        } else {
            Iterator<String> iter = bizHverMap.keySet().iterator();

            StringBuffer hverSB = new StringBuffer();
            while (iter.hasNext()) {
                String key = iter.next();
                String hver = bizHverMap.get(key);
                hverSB.append(key);
                hverSB.append("_");
                hverSB.append(hver);
                hverSB.append("|");
            }

            // Strips the trailing '|' left by the loop; this branch always has at least two
            // entries, so the buffer is always longer than one character here.
            int length = hverSB.length();
            if (length > 1) {
                hverSB.deleteCharAt(length - 1);
                url.append("&biz_hver=");
                url.append(URLEncoder.encode(hverSB.toString()));
            }
        }

        // Comma-separated bid|version pairs from both local html directories; the parameter is
        // omitted when nothing is installed.
        String localOfflineVersions = getLocalOfflineVersions();
        if (!TextUtils.isEmpty(localOfflineVersions)) {
            url.append("&localofflines=");
            url.append(URLEncoder.encode(localOfflineVersions));
        }

        Response response = null;
        // execute() blocks until the reply arrives, which is why the whole method runs on the
        // executor's worker thread.
        OkHttpClient client = OkHttpUtil.okHttpClientEx();

        try {
            Request request = new FalcoRequest.Builder()
                    .url(url.toString())
                    .header("Referer", "https://now.example")
                    .get()
                    .build();

            response = client.newCall(request).execute();

            // Non-2xx responses report null; a 2xx body is parsed and may still yield null when
            // its r field is not 0 or no entry parses.
            if (response.isSuccessful()) {
                String result = response.body().string();
                logger.info("fetch update info success offline html cgi result: {}", result);
                List<UpdateInfo> transferInfos = getTransferInfoList(result);
                infoListener.onComplete(transferInfos);
                response.body().close();
            } else {
                logger.error("fetch update info failed, error code: {}, message: {}", response.code(),
                          response.message());
                UpdateInfo updateInfo = new UpdateInfo();
                updateInfo.errorCode = response.code();
                infoListener.onComplete(null);
                response.body().close();
            }

        } catch (Exception e) {
            if (response != null) {
                if (response.body() != null) {
                    response.body().close();
                }
            }
            logger.error("http client error", e);
            infoListener.onComplete(null);
        }
    }

    /**
     * Accepts a reply whose top-level r is 0; a missing r counts as -1, a failure. The entries
     * come from a 'list' array of per-business objects, or from the top-level object itself when
     * there is no array. Array entries that are not objects are skipped, and an empty result
     * becomes null.
     */
    private List<UpdateInfo> getTransferInfoList(String result) {
        List<UpdateInfo> infoList = null;
        try {
            JSONObject jsonObj = new JSONObject(result);

            int r = jsonObj.optInt("r", -1);
            if (r != 0) {
                logger.error("get transfer list error code: {}", r);
                return null;
            }

            infoList = new ArrayList<UpdateInfo>();
            JSONArray jsonArray = jsonObj.optJSONArray("list");
            if (jsonArray == null) {
                // Single-entry form: the top-level object is parsed as one UpdateInfo.
                UpdateInfo transferInfo = getTransferInfo(jsonObj);
                if (transferInfo != null) {
                    infoList.add(transferInfo);
                } else {
                    logger.error("get transfer list get transfer info is null");
                    return null;
                }
            } else {
                JSONObject resultObj;
                for (int i = 0; i < jsonArray.length(); i++) {
                    resultObj = jsonArray.optJSONObject(i);
                    if (resultObj != null) {
                        UpdateInfo transferInfo = getTransferInfo(resultObj);
                        if (transferInfo != null) {
                            infoList.add(transferInfo);
                        }
                    }

                }
            }

            if (infoList.size() == 0) {
                return null;
            }

        } catch (JSONException e) {
            logger.error("json error", e);
        }
        return infoList;
    }

    /**
     * Copies fields from one reply object. The gray, bsdiff, updateNotification and expire flags
     * become true only when greater than 0, and missing ints default to 0, except r, which
     * defaults to -1. It also records state: a version of 0 stamps the business's last-update
     * time. The business and each bid in expirelist are marked expired in SharedPreferences.
     */
    private UpdateInfo getTransferInfo(JSONObject infoJsonObj) {
        if (infoJsonObj == null) {
            logger.error("get transfer info jsonObject is null");
            return null;
        }

        UpdateInfo transferInfo = new UpdateInfo();

        transferInfo.bussinessId = infoJsonObj.optString("bid");
        transferInfo.errorCode = infoJsonObj.optInt("r", -1);
        transferInfo.type = infoJsonObj.optInt("type", 0);
        transferInfo.version = infoJsonObj.optInt("version");
        transferInfo.isGray = infoJsonObj.optInt("gray") > 0;
        transferInfo.bsZipUrl = infoJsonObj.optString("url");
        transferInfo.fullZipUrl = infoJsonObj.optString("full_package_url");
        transferInfo.fullZipSize = infoJsonObj.optInt("filesize");
        transferInfo.bsZipSize = infoJsonObj.optInt("base_filesize");
        transferInfo.isBsDiff = infoJsonObj.optInt("bsdiff") > 0;
        transferInfo.isNotifyUpdate = infoJsonObj.optInt("updateNotification") > 0;
        transferInfo.isExpired = infoJsonObj.optInt("expire", 0) > 0;

        if (transferInfo.version == 0) {
            logger.info("already is latest version");
            Utils.updateLastUpTime(mContext, transferInfo.bussinessId, System.currentTimeMillis());
        }

        if (transferInfo.isExpired) {
            UpdateExpireChecker.updateExpire(mContext, transferInfo.bussinessId,
                    UpdateExpireChecker.EXPIRED_CODE_EXP);
        }

        // Entries with an empty or missing bid are ignored; expiredBidList stays null unless at
        // least one bid is found.
        JSONArray expiredBidJsonArray = infoJsonObj.optJSONArray("expirelist");
        if (expiredBidJsonArray != null) {
            String expiredBid;
            JSONObject expiredBidJsonObj;
            for (int i = 0; i < expiredBidJsonArray.length(); i++) {
                expiredBidJsonObj = expiredBidJsonArray.optJSONObject(i);
                if (expiredBidJsonObj != null) {
                    expiredBid = expiredBidJsonObj.optString("bid");
                    if (!TextUtils.isEmpty(expiredBid)) {
                        if (transferInfo.expiredBidList == null) {
                            transferInfo.expiredBidList = new ArrayList<String>();
                        }
                        transferInfo.expiredBidList.add(expiredBid);
                        UpdateExpireChecker.updateExpire(mContext, expiredBid,
                                UpdateExpireChecker.EXPIRED_CODE_EXP);
                    }
                }
            }
        }

        return transferInfo;
    }

    /**
     * Keeps per-business expiry flags in the private 'local_html' preferences under
     * offline_expire_ plus the bid. UrlTransferComponent reads and resets these keys, and its
     * deleteHtml5Dir writes the same file and prefix by name, so both must stay in sync.
     */
    public static class UpdateExpireChecker {

        public static final String PREF_FILE = "local_html";
        public static final int EXPIRED_CODE_NOR = 0;
        public static final int EXPIRED_CODE_EXP = 1;

        public static void updateExpire(Context context, String bid, int expiredCode) {
            String PREF_KEY_OFFLINE_XPIRE = "offline_expire_";
            String expiredStoreKey = PREF_KEY_OFFLINE_XPIRE + bid;
            SharedPreferences sp =
                    context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(expiredStoreKey, expiredCode);
            // apply() writes to disk in the background, but getExpire in the same process sees the
            // new value immediately.
            editor.apply();
        }

        public static int getExpire(Context context, String bid) {
            String PREF_KEY_OFFLINE_XPIRE = "offline_expire_";
            String expiredKey = PREF_KEY_OFFLINE_XPIRE + bid;
            SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            // An unset key reads as 0, the same as EXPIRED_CODE_NOR.
            return sp.getInt(expiredKey, 0);
        }
    }

    /**
     * Joins the SD html directory's versions and the data html directory's versions with a comma,
     * e.g. '1001|5' and '2002|3' give '1001|5,2002|3'. Returns an empty string when neither
     * directory has packages, and the caller then omits the parameter.
     */
    private String getLocalOfflineVersions() {
        if (mContext == null) {
            logger.error("getLocalOfflineVersions context is null ");
            return null;
        }
        StringBuffer localOfflineVersion = new StringBuffer();
        String offlineHtmlPath = OfflineUtils.getSDHtmlDir(mContext);
        String localVersion = getOfflineVersionsByPath(offlineHtmlPath);
        if (!TextUtils.isEmpty(localVersion)) {
            localOfflineVersion.append(localVersion);
        }
        String dataOfflineHtmlPath = OfflineUtils.getDataHtmlDir(mContext);
        String dataLoaclVersion = getOfflineVersionsByPath(dataOfflineHtmlPath);
        if (!TextUtils.isEmpty(dataLoaclVersion)) {
            if (localOfflineVersion.length() > 0) {
                localOfflineVersion.append(",");
            }
            localOfflineVersion.append(dataLoaclVersion);
        }
        logger.info("getLocalOfflineVersions: {}", localOfflineVersion);
        return localOfflineVersion.toString();
    }

    /**
     * Keeps only subdirectories whose names are all digits and emits name|version for each one
     * whose config can be read. A config without version throws JSONException and that entry is
     * dropped. Returns null for an empty path and an empty string for a missing directory.
     */
    private String getOfflineVersionsByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        StringBuffer offlineVersions = new StringBuffer();
        File fileDir = new File(path);
        if (fileDir.exists() && fileDir.isDirectory()) {
            File[] fileList = fileDir.listFiles();
            if (fileList != null && fileList.length > 0) {
                // The cap of 100 counts every entry examined in listFiles order, including plain
                // files and non-numeric names.
                for (int i = 0; i < fileList.length && i < 100; i++) {
                    File subFile = fileList[i];
                    if (subFile.isDirectory() && TextUtils.isDigitsOnly(subFile.getName())) {
                        JSONObject configJsonObj = OfflineUtils.getConfig(subFile.getName(), mContext);
                        if (configJsonObj != null) {
                            try {
                                offlineVersions.append(subFile.getName() + "|" + configJsonObj.getString("version"));
                                offlineVersions.append(",");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (offlineVersions.length() > 0) {
                    // Removes the trailing comma left after the last pair.
                    offlineVersions.delete(offlineVersions.length() - 1, offlineVersions.length() - 0);
                }
            }

        }

        return offlineVersions.toString();
    }

    /**
     * A single worker thread keeps fetches sequential, and shutting it down in onDestroy is what
     * fetchUpdateInfo detects through isShutdown.
     */
    private final ScheduledExecutorService maintainService =
            Executors.newSingleThreadScheduledExecutor();

}
