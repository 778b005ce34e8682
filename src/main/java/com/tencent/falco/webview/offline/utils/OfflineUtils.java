/*
 * Resolves where each offline web package, identified by a bid string, lives on disk and reads,
 * unpacks, verifies and deletes those packages. Every path getter rebuilds its string from a root
 * on each call. The external-storage root is the public storage directory plus the mutable
 * HTML_OFFLINE_DIR, and the internal root is the app files directory plus "qbiz/". Under either
 * root, "html5/<bid>/" holds the unpacked package, "tmp/<bid>.zip" the download, and
 * "backup/<bid>/" a backup copy. The bid-based getters choose between the two roots through
 * isStoreInSD. Deletion runs on one shared single-thread scheduler.
 */
package com.tencent.falco.webview.offline.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.falco.webview.offline.component.update.UpdateInfoCheckComponent;
import com.tencent.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineUtils {
    private static final String TAG = "Offline_FileUtils";
    private static final long MIN_AVAILABLE_SIZE = 200 * 1024 * 1024;// 本地缓存最小空间 200M

    private final static String CONFIG_FILE = "config.json";

    private static final Logger logger = LoggerFactory.getLogger(TAG);
    private static final String HTML_OFFLINE_DATA_DIR_NAME = "qbiz/";
    /**
     * Read on every getSDRootDir call, so a value set through setHtmlOfflineDir moves all
     * external-storage paths built after it. It must end with a separator because "html5/", "tmp/"
     * and "backup/" are appended directly.
     */
    private static String HTML_OFFLINE_DIR = "falco/offline/";

    /**
     * A single worker thread, so queued deleteOffline jobs run one at a time, in the order they
     * were scheduled.
     */
    private static ScheduledExecutorService maintainService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Bids that isBid4Internal treats as belonging to this set.
     */
    private static final String[] EX_OFFLINE_BIDS = new String[]{
            "0",
            "1"
    };

    /**
     * Creates the html5, tmp and backup subfolders under rootDir. rootDir is joined by plain
     * concatenation, so it must already end with a separator. The method stops with false at the
     * first folder that neither exists nor can be created.
     */
    public static boolean initDir(String rootDir) {
        if (rootDir == null) {
            logger.error("root dir is null");
            return false;
        }
        String dirName = rootDir + "html5/";
        File file = new File(dirName);
        if (!file.exists() && !file.mkdirs()) {
            logger.error("html dir mk failed");
            return false;
        }

        dirName = rootDir + "tmp/";
        file = new File(dirName);
        if (!file.exists() && !file.mkdirs()) {
            logger.error("tmp dir mk failed");
            return false;
        }

        dirName = rootDir + "backup/";
        file = new File(dirName);
        if (!file.exists() && !file.mkdirs()) {
            logger.error("backupDir dir mk failed");
            return false;
        }
        // The marker file sits in the root itself. Failing to create it is only logged, so the
        // method still returns true.
        File f = new File(rootDir + ".nomedia");
        if (!f.exists()) {
            try {
                f.createNewFile();// 创建NoMedia文件
            } catch (IOException e) {
                logger.error("IOException", e);
            }
        }
        return true;
    }

    /**
     * 获取SD卡根目录
     *
     * @param context
     * @return
     */
    public static String getSDRootDir(Context context) {
        // The context is not used here. Any exception from the storage lookup yields null, and
        // every SD getter passes that null on.
        try {
            String path = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            path = path + File.separator;
            path = path + HTML_OFFLINE_DIR;
            return path;
        } catch (Exception e) {
            logger.error("sdcard error", e);
            return null;
        }
    }

    /**
     * 获取sd卡上备份目录
     *
     * @return
     */
    public static String getSDBackUpDir(Context context) {
        String rootDir = getSDRootDir(context);
        if (TextUtils.isEmpty(rootDir)) {
            logger.error("get backup dir sd root dir is null");
            return null;
        }
        return rootDir + "backup/";
    }

    /**
     * 获取内部存储上的备份目录
     *
     * @return
     */
    public static String getDataBackUpDir(Context context) {
        String rootDir = getDataRootDir(context);
        if (TextUtils.isEmpty(rootDir)) {
            logger.error("get backup dir data root dir is null");
            return null;
        }
        return rootDir + "backup/";
    }

    /**
     * 获取bid包对应情况下的备份目录，目录结构为html/bid/html/....
     *
     * @param bid
     * @param context
     * @return
     */
    public static String getBackUpDir(String bid, Context context) {
        // isStoreInSD currently returns true for every bid, so this and the two getters below
        // always resolve to the external-storage layout.
        return isStoreInSD(bid, context)
                ? getSDBackUpDir(context)
                : getDataBackUpDir(context);
    }

    /**
     * 获取bid包对应情况下的缓存根目录，目录结构为html/bid/html/.... 不同bid需要添加目录层级
     *
     * @param bid
     * @param context
     * @return
     */
    public static String getHtmlDir(String bid, Context context) {
        return isStoreInSD(bid, context)
                ? getSDHtmlDir(context)
                : getDataHtmlDir(context);
    }

    /**
     * 获取bid包对应情况下缓存的临时根目录，目录结构为html/tmp/xxx.zip html/bid/html/....
     * 不同bid需要添加目录层级
     *
     * @param bid
     * @param context
     * @return
     */
    public static String getTempDir(String bid, Context context) {
        return isStoreInSD(bid, context)
                ? getSDTempDir(context)
                : getDataTempDir(context);
    }

    /**
     * 获取sd卡对应的缓存根目录，目录结构为html/bid/html/....
     *
     * @param context
     * @return
     */
    public static String getSDHtmlDir(Context context) {
        String rootDir = getSDRootDir(context);
        if (TextUtils.isEmpty(rootDir)) {
            return null;
        }
        return rootDir + "html5/";
    }

    /**
     * 获取sd卡对应的缓存临时目录，目录结构为html/tmp/xxx.zip html/bid/html/....
     *
     * @param context
     * @return
     */
    public static String getSDTempDir(Context context) {
        String rootDir = getSDRootDir(context);
        if (TextUtils.isEmpty(rootDir)) {
            return null;
        }
        return rootDir + "tmp/";
    }

    /**
     * 获取内部存储对应的缓存根目录
     */
    public static String getDataRootDir(Context context) {
        try {
            // Example: a files directory of /data/app/files becomes /data/app/files/qbiz/, with
            // the trailing slash that the html5/ and tmp/ suffixes rely on.
            String root = context.getApplicationContext().getFilesDir().toString();
            if (root != null) {
                root = root + File.separator + HTML_OFFLINE_DATA_DIR_NAME;
            }
            return root;
        } catch (Exception e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * 获取内部存储对应的缓存HTML5根目录，目录结构为html/bid/html/....
     */
    public static String getDataHtmlDir(Context context) {
        String rootDir = getDataRootDir(context);
        if (TextUtils.isEmpty(rootDir)) {
            return null;
        }
        return rootDir + "html5/";
    }

    /**
     * 获取内部存储对应的缓存临时目录，目录结构为html/tmp/xxx.zip html/bid/html/....
     */
    public static String getDataTempDir(Context context) {
        String rootDir = getDataRootDir(context);
        if (TextUtils.isEmpty(rootDir)) {
            logger.error("get temp dir data root dir is null");
            return null;
        }
        return rootDir + "tmp/";
    }

    /**
     * 获取配置文件
     *
     * @param bid
     * @param context
     * @return
     */
    public static JSONObject getConfig(String bid, Context context) {
        // Reads html5/<bid>/config.json. It returns null when the bid or directory is empty, the
        // file is missing, it cannot be opened, it reads as empty, or it does not parse as JSON.
        if (TextUtils.isEmpty(bid)) {
            logger.error("getConfig businessId is null");
            return null;
        }
        String htmlDir = getHtmlDir(bid, context);
        if (TextUtils.isEmpty(htmlDir)) {
            logger.error("htmlDir is null");
            return null;
        }
        String path = htmlDir + bid + "/" + CONFIG_FILE;
        JSONObject jsonObject = null;
        File file = new File(path);
        if (file.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream == null) {
                return null;
            }
            // readFile does not close the stream, so it is closed here before the content is
            // parsed.
            String config = Util.readFile(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(config)) {
                return null;
            }
            try {
                jsonObject = new JSONObject(config);
                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取备份配置文件
     */
    public static JSONObject getBackUpConfig(String bid, Context context) {
        if (TextUtils.isEmpty(bid)) {
            logger.error("getConfig businessId is null");
            return null;
        }
        String backUpDir = getBackUpDir(bid, context);
        if (TextUtils.isEmpty(backUpDir)) {
            logger.error("backUpDir is null");
            return null;
        }
        // Unlike getConfig, this has no empty-content check. An empty or null read falls into the
        // JSONException or general catch and ends as null.
        String path = backUpDir + bid + "/" + CONFIG_FILE;
        JSONObject jsonObject = null;
        File file = new File(path);
        if (file.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream == null) {
                return null;
            }
            String config = Util.readFile(inputStream);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                jsonObject = new JSONObject(config);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取asset下的配置文件
     *
     * @param context
     * @param fileName 配置文件名称
     * @return
     */
    public static JSONObject getAssetConfig(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        // The caller passes the asset name without its extension, so "offline" opens the asset
        // "offline.json".
        fileName += ".json";
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
        } catch (IOException e) {
            logger.error("IOException", e);
            return null;
        }
        String readConfig = Util.readFile(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        if (readConfig == null) {
            return null;
        }
        JSONObject config;
        try {
            config = new JSONObject(readConfig);
        } catch (JSONException e) {
            logger.error("jsonError", e);
            return null;
        }
        return config;
    }

    /**
     * 获取bid对应的version
     *
     * @param bid
     * @param context
     * @return
     */
    public static String getOfflineVersion(String bid, Context context) {
        if (TextUtils.isEmpty(bid)) {
            return null;
        }
        JSONObject config = getConfig(bid, context);
        if (config == null) {
            return null;
        }
        // "expired" is an absolute epoch time in milliseconds, and 0 or a missing key means the
        // package never expires. Example: expired=1000 and now=2000 gives null even though a
        // version exists.
        long nowTime = System.currentTimeMillis();
        long expired = config.optLong("expired", 0);
        if (expired > 0 && nowTime > expired) {
            return null;
        }

        String version = null;
        try {
            // A missing "version" key is caught and yields null, the same result the caller sees
            // for a missing or expired config.
            version = config.getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * 将assets资源复制到指定目录
     *
     * @param context    上下文
     * @param fileName   原始文件名
     * @param targetPath 目标路径
     * @return
     */
    public static boolean copyAssetsFile(Context context, String fileName, String targetPath) {
        if (context == null) {
            return false;
        }

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // An existing file at targetPath is truncated and overwritten. The streams are closed
            // here and again by closeQuietly in finally, which also covers the IOException path
            // that returns false.
            inputStream = context.getAssets().open(fileName);
            fileOutputStream = new FileOutputStream(
                    new File(targetPath));
            byte buf[] = new byte[1024 * 4];
            int len = 0;
            while ((len = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
            fileOutputStream.flush();
            inputStream.close();
            fileOutputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }

        return false;
    }

    /**
     * Static synchronized, so only one unzip runs at a time across all bids. It expands
     * tmp/<bid>.zip into html5/<bid>, creating that folder if needed.
     */
    public static synchronized boolean unZip(String bid, Context context) {
        if (TextUtils.isEmpty(bid)) {
            return false;
        }
        String tempDir = getTempDir(bid, context);
        if (TextUtils.isEmpty(tempDir)) {
            return false;
        }
        String zipFileString = tempDir + bid + ".zip";
        File zipFile = new File(zipFileString);
        if (!zipFile.exists()) {
            logger.info("unZip: file is {}, is not exist, just return false", zipFile);
            return false;
        }
        String htmlDir = isStoreInSD(bid, context)
                ? getSDHtmlDir(context)
                : getDataHtmlDir(context);
        String outPathPath = htmlDir + bid;
        File outPathFile = new File(outPathPath);
        if (!outPathFile.exists() && !outPathFile.mkdirs()) {
            logger.error("error: mkdirs: error: {}", outPathFile);
            return false;
        }

        long tc = System.currentTimeMillis();
        boolean result = true;
        // A positive result from unZipFolder is treated as failure. Zero or a negative value
        // counts as success.
        int unZipResult = ZipUtils.unZipFolder(zipFileString, outPathPath);

        if (unZipResult > 0) {
            result = false;
            logger.info("unzip: 解压失败");
            // On failure both the partly written folder and the downloaded zip are removed, so the
            // next attempt starts from a fresh download.
            Util.deleteDirectory(outPathPath);
            Util.deleteFile(zipFileString);
            logger.info("unZipFolder fail!");
        } else {
            // On success the archive is moved into the package folder as b.zip rather than
            // deleted. The rename result is not checked.
            zipFile.renameTo(new File(outPathPath + "/b.zip"));
        }
        tc = System.currentTimeMillis() - tc;
        logger.info("time of unzip： {}", tc);
        return result;
    }

    /**
     * 给URL添加参数，如果URL或参数为空则返回原URL
     *
     * @param url
     * @param params
     * @return
     */
    public static String addParamToUrl(String url, String params) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(params)) {
            return url;
        }
        String urlNew = "";
        if (url.contains("#")) {
            // Only the part before the first '#' can take the query. The remaining pieces are
            // joined back with '#' so that a fragment containing '#' keeps its inner separators.
            String[] paResult = url.split("\\#");
            String urlPart1 = paResult[0];
            String urlPart2 = "";
            for (int i = 1; i < paResult.length; i++) {
                urlPart2 = urlPart2 + "#" + paResult[i];
            }
            if (urlPart1.contains("?")) {
                urlPart1 = urlPart1.substring(0, urlPart1.indexOf("?") + 1) + params + "&" + urlPart1.substring(urlPart1.indexOf("?") + 1);
            } else {
                urlPart1 += "?" + params;
            }

            urlNew = urlPart1 + urlPart2;
        } else {
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?") + 1) + params + "&" + url.substring(url.indexOf("?") + 1);
            } else {
                url += "?" + params;
            }
            urlNew = url;
        }
        return urlNew;
    }

    /**
     * 获取带参数url的绝对路径
     *
     * @param url
     * @return
     */
    public static String getAbsoluteUrlPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String urlTmp = url.substring(url.indexOf(":") + 3);
        String[] paResult = urlTmp.split("\\?");
        String urlPart1 = "";
        if (paResult[0].contains("#")) {
            urlPart1 = paResult[0].split("\\#")[0];
        } else {
            urlPart1 = paResult[0];
        }
        return urlPart1;
    }

    public static String getOfflineFilePath(String bid, String path, Context context) {
        // path is appended as given, so it must be relative to the package root, and no leading
        // slash is removed.
        String filePath = getHtmlDir(bid, context) + bid + "/" + path;
        return filePath;
    }

    /**
     * 判断是否为拓展包
     */
    public static boolean isBid4Internal(String bid) {
        // A null bid counts as a match. Any other bid matches only by exact string equality with
        // an entry of EX_OFFLINE_BIDS.
        if (bid == null)
            return true;
        return Arrays.asList(EX_OFFLINE_BIDS).contains(bid);
    }

    public static boolean isStoreInSD(String bid, Context context) {
        // Returns true whatever the bid, which routes every bid-based path through the
        // external-storage root.
        return true;
    }

    /**
     * A missing directory or missing package folder counts as passing. Only a failed
     * OfflineSecurity check returns false, and that check also deletes the whole unpacked package,
     * so the page must then fall back to loading online.
     */
    public static boolean verifySign(String bid, Context context) {
        if (TextUtils.isEmpty(bid)) {
            logger.error("verifySign: businessId null");
            return false;
        }
        String dir = getHtmlDir(bid, context);
        if (TextUtils.isEmpty(dir)) {
            logger.error("dir is not exists: {}", dir);
            return true;
        }
        dir += bid;
        File file = new File(dir);
        if (!file.exists()) {
            logger.error("dir is not exists: {}", dir);
            return true;
        }
        if (!OfflineSecurity.verifySign(dir, bid)) {
            Util.deleteDirectory(dir);
            logger.info("verifySign fail: {}", bid);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks one file of the package against the request URL. The URL is reduced to host plus path
     * by getAbsoluteUrlPath before the lookup. A failed check deletes the whole package, not just
     * that file.
     */
    public static boolean verifySingleFile(String bid, String url, Context context) {
        if (TextUtils.isEmpty(bid)) {
            logger.error("verifySingleFile: businessId null ");
            return false;
        }
        String dir = getHtmlDir(bid, context);
        if (TextUtils.isEmpty(dir)) {
            logger.error("verifySingleFile dir is not exists: {}", dir);
            return true;
        }
        dir += bid;
        File file = new File(dir);
        if (!file.exists()) {
            logger.error("verifySingleFile dir is not exists: {}", dir);
            return true;
        }

        String absoluteUrlPath = getAbsoluteUrlPath(url);
        long s = System.currentTimeMillis();
        if (!OfflineSecurity.verifyFile(absoluteUrlPath, dir, bid)) {
            Util.deleteDirectory(dir);
            logger.error("verifySingleFile fail :{}", absoluteUrlPath);
            return false;
        } else {
            logger.debug("verifyFile:time={}, file: {}", ((System.currentTimeMillis() - s)), absoluteUrlPath);
            return true;
        }
    }

    public static void deleteOffline(final Context context, final String... bids) {
        if (bids == null) {
            return;
        }
        // The zero delay still runs asynchronously on maintainService, so the files may still
        // exist when this method returns. The varargs array is captured, so it should not be
        // changed afterwards.
        maintainService.schedule(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < bids.length; i++) {
                    // For each bid this removes the unpacked folder, the backup folder and the
                    // temp zip, then resets the last-update preference and the stored expiry to 0.
                    Util.deleteDirectory(getHtmlDir(bids[i], context) + bids[i]);
                    Util.deleteDirectory(getBackUpDir(bids[i], context) + bids[i]);
                    Util.deleteFile(getTempDir(bids[i], context) + bids[i] + ".zip");
                    String key = "offline_last_up_" + bids[i];
                    SharedPreferences sharedPreferences = context.getSharedPreferences("local_html", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt(key, 0);
                    edit.apply();
                    UpdateInfoCheckComponent.UpdateExpireChecker.updateExpire(context, bids[i], 0);
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Paths built earlier keep the old root; only later getter calls see the new value. No
     * synchronization guards this field.
     */
    public static void setHtmlOfflineDir(String dir) {
        HTML_OFFLINE_DIR = dir;
    }
}
