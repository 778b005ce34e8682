/*
 * Implements the web view service: onLoad captures two contexts and creates the JS plugin manager,
 * and setConfig stores the configuration and, unless manual init is requested, calls initManually.
 * initManually runs once and sets the offline directory, creates the offline instance, builds the
 * OkWeb configuration, and initializes OkWeb and the React manager. Per-domain cookie maintainers
 * are kept in a map that the anonymous ICookie writes into the X5 CookieManager. Other setters
 * either write static fields used by FalcoWebView and the pull-refresh layouts, or store values
 * that are copied into activity intents and components. onLoad must precede the plugin, activity
 * and cache calls, and setConfig must precede initManually, which reads the stored config.
 */
package com.tencent.falco.webview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.tencent.falco.base.BaseJSPlugin;
import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.base.WebTitleConfig;
import com.tencent.falco.base.config.FalcoWebViewConfig;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.falco.webview.basic_jsbridge.UIPluginConfig;
import com.tencent.falco.webview.component.FalcoWebErrorView;
import com.tencent.falco.webview.component.FalcoWebLoadingView;
import com.tencent.falco.webview.cookie.CookieMaintainer;
import com.tencent.falco.webview.offline.OfflineWebGlobal;
import com.tencent.falco.webview.offline.utils.OfflineUtils;
import com.tencent.falco.webview.react.bridge.DefaultFalcoReactPackage;
import com.tencent.falco.webview.react.bridge.FalcoReactMgr;
import com.tencent.falco.webview.react.swiperefresh.ReactSwipeRefreshLayout;
import com.tencent.falco.webview.widget.pullrefresh.FalcoWebPullRefreshLayout;
import com.tencent.okweb.cookie.ICookie;
import com.tencent.okweb.framework.component.IComponent;
import com.tencent.okweb.framework.core.manager.OkWebConfiguration;
import com.tencent.okweb.framework.core.manager.OkWebManager;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewService implements IWebViewService {
    /**
     * Application context; used to start FalcoWebActivity and as the OkWeb Application.
     */
    private Context pluginContext;
    private final Logger logger = LoggerFactory.getLogger("WebViewService");
    /**
     * The Application's base context; used to build web views, the offline instance and the
     * offline directories.
     */
    private Context context;
    /**
     * Keys are used exactly as stored; getCookieMaintainer adds a leading dot before lookup.
     */
    private Map<String, ICookieMaintainer> cookieMaintainers = new HashMap<>();
    /**
     * One dispatcher shared by every JS module provider that OkWeb creates; onUnload clears it.
     */
    private EventDispatcher eventDispatcher = new EventDispatcher();
    private JSPluginManager jsPluginManager;
    /**
     * Created in initManually; before that setUserUniqueId does nothing.
     */
    private OfflineInstance offlineInstance = null;
    /**
     * These layout ids are read when an activity is opened, a component is built, or a JS module
     * provider is created, so later changes only affect later uses.
     */
    private int loadingView = R.layout.layout_web_view_loading_on;
    private int errorView = R.layout.layout_web_view_loading_error;
    private FalcoWebViewConfig falcoWebView;
    private WebTitleConfig webTitleConfig = null;
    private boolean initWasCalled = false;  //避免两次初始化

    private ICookie cookie = new ICookie() {
        @Override
        public void plant(String url) {
            // The url is used only for logging. Each maintainer's cookie strings are set under its
            // own domain key, not under the url.
            if (!cookieMaintainers.isEmpty()) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                Set<String> keySet = cookieMaintainers.keySet();

                for (String domain : keySet) {
                    ICookieMaintainer maintainer = cookieMaintainers.get(domain);
                    if (maintainer != null) {
                        List<String> cookies = maintainer.getCookieListString();
                        setCookie(cookies, domain, cookieManager, url);
                    }
                }

                // On Lollipop and later, flush writes the cookies out to persistent storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.flush();
                }

                logger.info("add all cookie");
            } else {
                logger.error("cookie not set, {}", url);
            }

        }

        @Override
        public String getCookie() {
            // An empty map yields "" and logs an error.
            if (cookieMaintainers.isEmpty()) {
                logger.error("cookie not set");
                return "";
            }

            StringBuilder sb = new StringBuilder();
            Collection<ICookieMaintainer> maintainers = cookieMaintainers.values();
            // Maintainer strings are joined with no separator, in HashMap iteration order.
            for (ICookieMaintainer maintainer : maintainers) {
                sb.append(maintainer.getCookieString());
            }

            return sb.toString();
        }

        private void setCookie(List<String> cookies, String domain, CookieManager cookieManager, String url) {
            for (String kv : cookies) {
                cookieManager.setCookie(domain, kv);
                // The split limit of 2 keeps any further '=' in the value; for example, "a=b=c"
                // gives key "a" and value "b=c". Only the first 4 characters of a value longer
                // than 5 characters are logged, so "abcdef" logs "abcd"; shorter values log the
                // fixed text.
                String[] arr = kv.split("=", 2);
                String val = arr.length > 1 ? arr[1] : "";
                logger.info("url:{}, domain:{}, key: {}, val: {}", url, domain, arr[0], val.length() > 5 ? val.substring(0, 4) : "less than 5 letters");
            }
        }

    };

    @Override
    public void addJSPluginClass(String funName, Class<? extends BaseJSPlugin> clazz) {
        // jsPluginManager is created in onLoad, so this and removeJSPlugin require onLoad to have
        // run.
        jsPluginManager.addJSPlugin(funName, clazz);
    }

    @Override
    public void removeJSPlugin(String funName, Class<? extends BaseJSPlugin> clazz) {
        jsPluginManager.removeJSPlugin(funName, clazz);
    }

    @Override
    public void openWebActivity(String url) {
        Intent intent = new Intent(pluginContext, FalcoWebActivity.class);
        // Needed because pluginContext is an application context, not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("loadingView", loadingView);
        intent.putExtra("errorView", errorView);
        if (webTitleConfig != null) {
            intent.putExtra("titleConfig", webTitleConfig);
        }
        pluginContext.startActivity(intent);
    }

    @Override
    public IWebContainer addEmbeddedWeb(ViewGroup root) {
        return new FalcoWebContainer(root);
    }


    @Override
    public ICookieMaintainer getExactCookieMaintainer(String domain) {
        ICookieMaintainer maintainer = null;
        // The maintainer is created on the first request for an exact key, and the same instance
        // is returned afterwards.
        if (!cookieMaintainers.containsKey(domain)) {
            cookieMaintainers.put(domain, new CookieMaintainer(domain));
        }
        maintainer = cookieMaintainers.get(domain);
        return maintainer;
    }

    @Override
    public ICookieMaintainer getCookieMaintainer(String domain) {
        // For example, "example.com" becomes ".example.com", while ".example.com" is used
        // unchanged.
        if (!domain.startsWith(".")) {
            domain = "." + domain;
        }

        return getExactCookieMaintainer(domain);
    }

    @Override
    public void setUserAgentSuffix(String s) {
        // Static, so the suffix affects every FalcoWebView, including ones already created on
        // their next http load.
        FalcoWebView.setUserAgentSuffix(s);
    }

    @Override
    public void setFastestId(long id) {
        FalcoWebView.setFastestSuffix(id);
    }

    @Override
    public void setUserUniqueId(String uId) {
        if (offlineInstance != null) {
            offlineInstance.setUId(uId);
        }
    }

    @Override
    public void clearCache() {
        // A throwaway view is used only to call clearCache(true), which also removes disk cache
        // files; its clients are detached and JavaScript is disabled first, and the view is
        // destroyed after.
        WebView view = new FalcoWebView(context);
        view.setWebChromeClient(null);
        view.setWebViewClient(null);
        view.getSettings().setJavaScriptEnabled(false);
        view.clearCache(true);
        view.destroy();

        // The offline package roots on external storage and in app data are then deleted.
        String sdPath = OfflineUtils.getSDRootDir(context);
        String dataPath = OfflineUtils.getDataRootDir(context);

        deletePath(sdPath);
        deletePath(dataPath);
    }

    @Override
    public void setLoadingView(int layoutId) {
        this.loadingView = layoutId;
    }

    @Override
    public void setErrorView(int layoutId) {
        this.errorView = layoutId;
    }

    @Override
    public IComponent getLoadingComponent(ViewGroup container) {
        return new FalcoWebLoadingView(loadingView, container);
    }

    @Override
    public IComponent getErrorComponent(ViewGroup container) {
        return new FalcoWebErrorView(errorView, container);
    }

    @Override
    public void setSchemeHandler(String scheme, onSchemeHandle handle) {
        // Stored in FalcoWebView's static map, so it applies to every instance.
        FalcoWebView.setSchemeMap(scheme, handle);
    }

    @Override
    public void setWebViewPullHeader(Class<? extends CommonPTRHeader> ptrHeaderClazz) {
        // Static fields, so the header class applies to all later pull-refresh layouts.
        FalcoWebPullRefreshLayout.ptrHeaderClazz = ptrHeaderClazz;
    }

    @Override
    public void setRNPullHeader(Class<? extends RNPTRHeader> mHeaderClazz) {
        ReactSwipeRefreshLayout.mHeaderClazz = mHeaderClazz;
    }

    @Override
    public void setTitleConfig(WebTitleConfig config) {
        this.webTitleConfig = config;
    }

    /**
     * Missing paths are skipped, and an IOException is logged rather than thrown.
     */
    private void deletePath(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                logger.error("clearCache", e);
            }
        }
    }

    @Override
    public void onLoad(FalcoContext context) {
        pluginContext = context.getApplicationContext();
        // The repeated getApplicationContext() calls resolve to the same Application, whose base
        // context is kept.
        this.context = ((Application) context.getApplicationContext().getApplicationContext()).getBaseContext();
        jsPluginManager = new JSPluginManager();
    }

    @Override
    public void setConfig(FalcoWebViewConfig config) {
        this.falcoWebView = config;
        // When initByManually is true, the caller must call initManually later.
        if (!this.falcoWebView.initByManually) {
            initManually();
        }
    }

    @Override
    public void initManually() {
        // The flag is set before any work, so later calls return immediately.
        if(initWasCalled) return;
        initWasCalled = true;
        long start = System.currentTimeMillis();
        OfflineUtils.setHtmlOfflineDir(falcoWebView.WEB_OFFLINE_DIR);
        OfflineWebGlobal.init(context);
        Log.v("falcowebviewinit", "step1 " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        if (offlineInstance == null) {
            offlineInstance = new OfflineInstance(context);
        }

        Application application = (Application) pluginContext.getApplicationContext();
        // The JS module provider creator builds a new FalcoJsModuleProvider on each call, sharing
        // jsPluginManager and eventDispatcher, with layout ids read at that moment.
        OkWebConfiguration config = new OkWebConfiguration.Builder(application)
                .setCookie(cookie)
                .setWebViewCreator(new FalcoWebViewCreator())
                .setWebFrameUrl(null)
                .setOfflineImpl(offlineInstance)
                .setAdapterFactory(new WebFactory())
                .setCGILoader(null)
                .enableDebugMode(false)
                .disableX5(false)
                .disableOffline(false)
                .setJsModuleProviderCreator(() -> new FalcoJsModuleProvider(jsPluginManager, eventDispatcher).setUIPluginConfig(new UIPluginConfig(loadingView, errorView)))
                .build();
        Log.v("falcowebviewinit", "step2 " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        OkWebManager.getInstance().init(config);
        Log.v("falcowebviewinit", "step3 " + (System.currentTimeMillis() - start));

        // The React flags are set before FalcoReactMgr.init so that init sees them.
        FalcoReactMgr.RN_DEBUG = false;
        FalcoReactMgr.RN_SINGLE_MODE = true;
        start = System.currentTimeMillis();
        FalcoReactMgr.getInstance().init(application, new DefaultFalcoReactPackage());
        Log.v("falcowebviewinit", "step4 " + (System.currentTimeMillis() - start));

        // Containers are marked ready only after OkWeb and React initialization have finished.
        FalcoWebContainer.setInited();
    }

    @Override
    public FalcoWebViewConfig getConfig() {
        return this.falcoWebView;
    }

    @Override
    public void onUnload() {
        // Only dispatcher listeners are cleared; cookie maintainers, the offline instance and
        // initWasCalled are kept.
        eventDispatcher.clear();
    }
}
