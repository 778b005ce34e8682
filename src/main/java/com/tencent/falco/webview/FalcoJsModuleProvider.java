/*
 * Builds and routes the JS bridge plugins for one web client. setWebClient stores the client and
 * then fills a map from module name to plugin list. It first adds classes supplied by
 * JSPluginManager, constructed by reflection with the client, and then fixed built-in plugins
 * under event, device, ui and util. callFunction passes an action and its parameters to every
 * plugin listed under the module name. removeAllJsModule tells each listed plugin it is destroyed,
 * then empties the map and the shared EventDispatcher. The registerJsModule methods do nothing
 * here, and getJSModule always returns null.
 */
package com.tencent.falco.webview;

import com.tencent.falco.base.BaseJSPlugin;
import com.tencent.falco.webview.basic_jsbridge.ClientEventPlugin;
import com.tencent.falco.webview.basic_jsbridge.DevicePlugin;
import com.tencent.falco.webview.basic_jsbridge.UIPlugin;
import com.tencent.falco.webview.basic_jsbridge.UIPluginConfig;
import com.tencent.falco.webview.basic_jsbridge.UtilPlugin;
import com.tencent.falco.webview.basic_jsbridge.WebEventPlugin;
import com.tencent.okweb.framework.core.client.BaseWebClient;
import com.tencent.okweb.framework.jsmodule.BaseJSModule;
import com.tencent.okweb.framework.jsmodule.IJsModuleProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FalcoJsModuleProvider implements IJsModuleProvider {

    private final Logger mLogger = LoggerFactory.getLogger("FalcoJsModuleProvider");
    private BaseWebClient mBaseWebClient = null;
    /**
     * Caches one instance per plugin class. A class listed under several module names, or loaded
     * again by a later setWebClient, reuses its first instance; removeAllJsModule does not clear
     * this cache.
     */
    private Map<Class<? extends BaseJSModule>, BaseJSPlugin> mMapJsPluginInstance = new HashMap<>();
    /**
     * Maps a module name to the plugins that receive its calls, and one name can hold several
     * plugins; for example, event holds both WebEventPlugin and ClientEventPlugin.
     */
    private Map<String, List<BaseJSPlugin>> mMapJsPlugins = new HashMap<>();
    /**
     * When this is null, loadUIPlugin uses a default UIPluginConfig; it has to be set before
     * setWebClient to take effect.
     */
    private UIPluginConfig uiPluginConfig = null;
    private EventDispatcher mEventDispatcher;
    private final JSPluginManager mJSPluginManager;

    FalcoJsModuleProvider(JSPluginManager spm, EventDispatcher dispatcher) {
        mJSPluginManager = spm;
        mEventDispatcher = dispatcher;
    }

    FalcoJsModuleProvider setUIPluginConfig(UIPluginConfig config) {
        this.uiPluginConfig = config;
        return this;
    }

    @Override
    public void registerJsModule(BaseJSModule baseJSModule) {

    }

    @Override
    public void registerJsModuleLazy(String iModuleName, Provider<? extends BaseJSModule> provider) {

    }

    @Override
    public void setWebClient(BaseWebClient baseWebClient) {
        mBaseWebClient = baseWebClient;
        // Call order sets plugin order within a module. Manager-supplied plugins come first, and
        // under event WebEventPlugin is appended before ClientEventPlugin, so it handles each
        // event call first.
        loadJsPlugin();
        loadWebEventPlugin();
        loadDevicePlugin();
        loadUIPlugin();
        loadClientEventPlugin();
        loadUtilPlugin();
    }

    @Override
    public BaseJSModule getJSModule(String module, Class permission) {
        return null;
    }

    @Override
    public void callFunction(String module, String action, Map<String, String> param) {
        // Calls to an unknown module name are dropped without any error.
        if (mMapJsPlugins.containsKey(module)) {
            List<BaseJSPlugin> plugins = mMapJsPlugins.get(module);
            if (plugins != null) {
                for (BaseJSPlugin basePlugin : plugins) {
                    basePlugin.handleJSBridge(action, param);
                }
            }
        }
    }

    @Override
    public BaseWebClient getWebClient() {
        return mBaseWebClient;
    }

    @Override
    public void removeAllJsModule() {
        for (Map.Entry<String, List<BaseJSPlugin>> entryPlugins : mMapJsPlugins.entrySet()) {
            List<BaseJSPlugin> enties = entryPlugins.getValue();
            for (BaseJSPlugin plugin : enties) {
                plugin.onJsDestroy();
            }
        }
        mMapJsPlugins.clear();
        mEventDispatcher.clear();
    }

    private void loadJsPlugin() {
        Map<String, List<Class>> maps = mJSPluginManager.getAllJsPlugin();
        for (Map.Entry<String, List<Class>> entryPlugins : maps.entrySet()) {
            for (Class entryPlugin : entryPlugins.getValue()) {
                // The plugin class needs a public constructor that takes BaseWebClient, and
                // onJsCreate runs once for each cached instance. If either step throws, the error
                // is logged, nothing is cached, and the class is left out of this module name.
                if (!mMapJsPluginInstance.containsKey(entryPlugin)) {
                    BaseJSPlugin jsPlugin;
                    try {
                        jsPlugin = (BaseJSPlugin) entryPlugin.getConstructor(new Class[]{BaseWebClient.class}).newInstance(mBaseWebClient);
                        jsPlugin.onJsCreate();
                        mMapJsPluginInstance.put(entryPlugin, jsPlugin);
                    } catch (Exception e) {
                        mLogger.error("jsPlugin init error,{}", e);
                    }
                }
                BaseJSPlugin jsPlugin = mMapJsPluginInstance.get(entryPlugin);
                if (jsPlugin != null) {
                    addPlugin2Map(entryPlugins.getKey(), jsPlugin);
                }
            }
        }
    }

    private void addPlugin2Map(String entryPluginsKey, BaseJSPlugin jsPlugin) {
        // The list is created when the first plugin arrives for a name, and later plugins are
        // appended without any check for duplicates.
        if (mMapJsPlugins.get(entryPluginsKey) == null) {
            mMapJsPlugins.put(entryPluginsKey, new ArrayList<BaseJSPlugin>());
        }
        List<BaseJSPlugin> values = mMapJsPlugins.get(entryPluginsKey);
        if (values != null) {
            values.add(jsPlugin);
        }
    }


    /**
     * 加载UIPlugin的方法
     */
    private void loadUIPlugin() {
        UIPlugin uiPlugin = new UIPlugin(mBaseWebClient, (uiPluginConfig == null ? new UIPluginConfig() : uiPluginConfig));
        addPlugin2Map("ui", uiPlugin);
    }

    /**
     * 加载DevicePlugin的方法
     */
    private void loadDevicePlugin() {
        DevicePlugin devicePlugin = new DevicePlugin(mBaseWebClient);
        addPlugin2Map("device", devicePlugin);
    }

    /**
     * 加载WebEventPlugin的方法
     */
    private void loadWebEventPlugin() {
        WebEventPlugin eventPlugin = new WebEventPlugin(mBaseWebClient, mEventDispatcher);
        addPlugin2Map("event", eventPlugin);
    }

    /**
     * 加载ClientEventPlugin的方法
     */
    private void loadClientEventPlugin() {
        ClientEventPlugin clientEventPlugin = new ClientEventPlugin(mBaseWebClient);
        addPlugin2Map("event", clientEventPlugin);
    }

    /**
     * 加载UtilPlugin的方法
     */
    private void loadUtilPlugin() {
        UtilPlugin utilPlugin = new UtilPlugin(mBaseWebClient);
        addPlugin2Map("util", utilPlugin);
    }

}
