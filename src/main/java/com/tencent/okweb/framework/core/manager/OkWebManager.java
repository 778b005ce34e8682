/*
 * Holds the single process-wide instance that starts and owns the framework's shared services.
 * init runs once, guarded by isInit. It initialises OkWebThread, queues the X5 setup, stores the
 * configuration, and creates the offline package manager, WebView pool, preload client pool, CGI
 * data manager and cookie wrapper. Before init, getters that read the stored configuration throw a
 * NullPointerException, while the service getters return null. destroy clears both pools but
 * leaves isInit set, so init cannot run again.
 */
package com.tencent.okweb.framework.core.manager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.tencent.okweb.cookie.OkWebCookie;
import com.tencent.okweb.debug.DebugSetting;
import com.tencent.okweb.framework.config.PreloadConfig;
import com.tencent.okweb.framework.core.adapter.IFactory;
import com.tencent.okweb.framework.core.client.PreloadWebClientPool;
import com.tencent.okweb.framework.jsmodule.IJsModuleProviderCreator;
import com.tencent.okweb.framework.loadstrategy.StrategyCreator;
import com.tencent.okweb.offline.OfflinePackageManager;
import com.tencent.okweb.report.IReport;
import com.tencent.okweb.thread.OkWebThread;
import com.tencent.okweb.utils.OkWebLog;
import com.tencent.okweb.webview.preloadcgi.CGIDataManager;
import com.tencent.okweb.webview.preloadcgi.ICGILoader;
import com.tencent.okweb.webview.strategy.WebViewPool;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

public class OkWebManager {

    private static final String TAG = "OkWebManager";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static OkWebManager mInstance = new OkWebManager();
    private OkWebConfiguration mConfiguration;
    /**
     * Becomes true only when the X5 core-init callback fires, and stays false if initialisation
     * throws.
     */
    public static boolean X5_INIT_OK = false;

    // WebView对象池
    private WebViewPool mWebViewPool;
    // 离线包管理
    private OfflinePackageManager mOfflinePackageManager;

    private PreloadWebClientPool mPreloadWebClientPool;

    private CGIDataManager mNowConcurrentMgr;

    private OkWebCookie mOkWebCookie;

    private OkWebManager() {

    }

    private boolean isInit = false;

    public static OkWebManager getInstance() {
        return mInstance;
    }

    public void init(@NonNull OkWebConfiguration configuration) {
        OkWebLog.i(TAG, "OkWebManager: call init, isInit is " + isInit);
        // isInit is set before any setup runs, so a second call returns at once even if the first
        // one threw partway through.
        if (isInit) {
            return;
        }
        OkWebLog.i(TAG, "OkWebManager: call init, run");
        isInit = true;
        // OkWebThread is initialised first because initX5 posts its work through it.
        OkWebThread.init();
        initX5(configuration.mApplication.getApplicationContext());
        mConfiguration = configuration;
        mOfflinePackageManager = new OfflinePackageManager(mConfiguration.mOffline);
        mOfflinePackageManager.init();
        mWebViewPool = new WebViewPool(configuration.mWebViewCreator, mConfiguration.mWebFrameUrl);
        mPreloadWebClientPool = new PreloadWebClientPool();
        mNowConcurrentMgr = new CGIDataManager();
        // Wraps the configured cookie, which may be null; in that case the wrapper forwards
        // nothing and returns null cookies.
        mOkWebCookie = new OkWebCookie(mConfiguration.mCookie);
        OkWebLog.i(TAG, "OkWebManager: call init, run end");
    }

    private void initX5(final Context applicationContext) {
        OkWebThread.postLogicTask(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread. TBS settings are applied before the X5 environment
                // is initialised, and a throw from that init is logged and swallowed so the
                // fallback checks below still run.
                HashMap<String, Object> map = new HashMap<>();
                map.put("use_speedy_classloader", true);
                QbSdk.initTbsSettings(map);

                try {
                    QbSdk.initX5Environment(applicationContext, new QbSdk.PreInitCallback() {
                        @Override
                        public void onCoreInitFinished() {
                            X5_INIT_OK = true;
                        }

                        @Override
                        public void onViewInitFinished(boolean b) {
                        }
                    });
                } catch (Throwable throwable) {
                    OkWebLog.printStackTrace(throwable);
                }
                // Either the debug flag or API level 17 or lower (Android 4.2) forces the system
                // WebView; for example, API 17 falls back even with the flag off.
                if (DebugSetting.sDisableX5)  {
                    OkWebLog.i(TAG, "user set disable x5");
                    QbSdk.forceSysWebView();
                } else if (Build.VERSION.SDK_INT <= 17) {
                    // 4.2及以下的机器，不使用x5
                    QbSdk.forceSysWebView();
                    OkWebLog.i(TAG, "disable x5 with low api level");
                }
            }
        });
    }

    public WebViewPool getWebViewPool() {
        return mWebViewPool;
    }

    public Application getApplication() {
        return mConfiguration.mApplication;
    }

    public Context getApplicationContext() {
        return mConfiguration.mApplication.getApplicationContext();
    }

    public PreloadWebClientPool getPreloadWebClientPool() {
        return mPreloadWebClientPool;
    }

    public void preload(StrategyCreator strategyCreator, PreloadConfig config, String url) {
        // Preloading before init is silently skipped because the pool is still null.
        if (mPreloadWebClientPool != null) {
            mPreloadWebClientPool.preload(strategyCreator, config, url);
        }
    }

    public IReport getReport() {
        return mConfiguration.mReport;
    }

    public OkWebCookie getOkWebCookie() {
        return mOkWebCookie;
    }

    public CGIDataManager getNowConcurrentMgr() {
        return mNowConcurrentMgr;
    }

    public ICGILoader getCGILoader() {
        return mConfiguration.mCgiLoader;
    }

    public IFactory getWebAdapterFactory() {
        return mConfiguration.mFactory;
    }

    public IJsModuleProviderCreator getJsModuleProviderCreator() {
        return mConfiguration.mJsModuleProviderCreator;
    }

    public OfflinePackageManager getOfflinePackageManager() {
        return mOfflinePackageManager;
    }

    /**
     * WebManager的释放
     */
    public void destroy() {
        // Only the pools are cleared; the configuration, the offline manager and the singleton
        // stay as they are.
        if (mWebViewPool != null) {
            mWebViewPool.clear();
        }
        if (mPreloadWebClientPool != null) {
            mPreloadWebClientPool.clear();
        }
    }
}
