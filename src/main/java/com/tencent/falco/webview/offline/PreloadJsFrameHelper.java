/*
 * Caches the text of each business's now_config.json in memory, keyed by business id, so that
 * repeat lookups do not reread the file. getJsConfig first checks that the file exists under the
 * business's HTML directory. It returns the cached string while the entry is not flagged as
 * changed, and otherwise reads the file and clears the flag. getJsConfigNoCheck only consults the
 * cache, setBizJsConfigChange flags an entry as stale so the next getJsConfig rereads it, and
 * clear drops every entry. All map access is synchronized on the map itself, which is shared by
 * callers through getInstance.
 */
package com.tencent.falco.webview.offline;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.falco.webview.offline.utils.OfflineUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreloadJsFrameHelper {

    /**
     * Created eagerly and handed out by getInstance; the constructor is public, so other instances
     * with their own maps can still exist.
     */
    private static PreloadJsFrameHelper mInstance = new PreloadJsFrameHelper();

    private static final ScheduledExecutorService maintainService = Executors.newSingleThreadScheduledExecutor();

    private static final Logger logger = LoggerFactory.getLogger("PreloadJsFrameHelper");

    public static PreloadJsFrameHelper getInstance() {
        return mInstance;
    }

    public PreloadJsFrameHelper() {
    }

    /**
     * Every method that touches this map locks on the map itself.
     */
    private final HashMap<String, JSConfigInfo> mBizJsMap = new HashMap<>();

    /**
     * 注意：这里不检查文件是否存在，由使用方进行检查，Web的使用方一定要确定localJs文件已经存在
     */
    public String getJsConfigNoCheck(String businessId) {
        // Returns null for an empty id, an unknown id, or an entry flagged as changed, so a
        // getJsConfig call must have filled the entry first.
        if (TextUtils.isEmpty(businessId)) {
            return null;
        }
        synchronized (mBizJsMap) {
            JSConfigInfo config = mBizJsMap.get(businessId);
            if (config != null && !config.isChanged) {
                return mBizJsMap.get(businessId).mBizJsConfig;
            }
            return null;
        }
    }

    public String getJsConfig(String businessId, Context applicationContext) {
        String configPath = configExist(businessId, applicationContext);
        // A missing file marks any cached entry stale, so a later no-check lookup returns null
        // instead of content from a file that is gone.
        if (configPath == null || !(new File(configPath).exists())) {
            setBizJsConfigChange(businessId);
            return null;
        }
        String jsConfig = null;
        synchronized (mBizJsMap) {
            if (mBizJsMap.containsKey(businessId)) {
                JSConfigInfo config = mBizJsMap.get(businessId);
                if (!config.isChanged) {
                    return config.mBizJsConfig;
                }
                // If readString fails, null is stored with the flag cleared, so later calls return
                // null until the entry is flagged as changed again.
                jsConfig = readString(configPath);
                config.isChanged = false;
                config.mBizJsConfig = jsConfig;
            } else {
                // A new entry starts flagged as changed but is filled right away under the same
                // lock.
                JSConfigInfo config = new JSConfigInfo();
                mBizJsMap.put(businessId, config);
                jsConfig = readString(configPath);
                config.isChanged = false;
                config.mBizJsConfig = jsConfig;
            }
        }
        return jsConfig;
    }

    /**
     * Does nothing for ids that were never loaded, so flagging a business before its first load
     * creates no entry.
     */
    public void setBizJsConfigChange(String bid) {
        if (TextUtils.isEmpty(bid)) {
            return;
        }
        synchronized (mBizJsMap) {
            if (!mBizJsMap.containsKey(bid)) {
                return;
            }
            mBizJsMap.get(bid).isChanged = true;
        }
    }

    static class JSConfigInfo {
        /**
         * Defaults to true so an entry counts as stale until its content has been read.
         */
        boolean isChanged = true;
        String mBizJsConfig;
    }

    public interface ReadJsListener {
        void onReadEnd(String content);
    }

    private static String configExist( String bid, Context applicationContext ) {
        String htmlDir = OfflineUtils.getHtmlDir(bid, applicationContext);
        // Builds the path as the HTML directory followed by "/now_config.json", and returns null
        // rather than a path when the file is absent.
        String configPath = htmlDir +"/now_config.json";
        if (!new File(configPath).exists()) {
            return null;
        }
        return configPath;
    }

    /**
     * Reads the whole file in 1024-byte chunks and decodes the bytes with the platform default
     * charset. On any exception it logs the error and returns null. The finally block closes both
     * streams again, so they are released on the failure path too.
     */
    private static String readString(String filename) {
        ByteArrayOutputStream infos = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(filename);
            infos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while( (len = in.read(buffer))!= -1 ){
                infos.write(buffer, 0, len);
            }
            infos.close();
            in.close();
            return infos.toString();
        } catch (Exception e) {
            logger.error("readString exception", e);
        } finally {
            closeQuietly(infos);
            closeQuietly(in);
        }
        return null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                logger.error("",e);
            }
        }
    }

    public void clear() {
        synchronized (mBizJsMap) {
            mBizJsMap.clear();
        }
    }

}
