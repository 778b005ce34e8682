package com.tencent.okweb.framework.jsmodule;

import com.tencent.okweb.framework.core.client.BaseWebClient;

import java.util.Map;

import javax.inject.Provider;

/**
 * The JS modules of one page; callFunction runs a jsbridge call on them.
 */
public interface IJsModuleProvider {
    void registerJsModule(BaseJSModule module);

    void registerJsModuleLazy(String moduleName, Provider<? extends BaseJSModule> provider);

    void setWebClient(BaseWebClient webClient);

    BaseJSModule getJSModule(String module, Class permission);

    void callFunction(String module, String action, Map<String, String> param);

    BaseWebClient getWebClient();

    void removeAllJsModule();
}
