package com.tencent.okweb.framework.jsmodule;

/**
 * Registers the host's JS modules on a page's provider.
 */
public interface IJSModuleRegistry {
    void registerJSModule(IJsModuleProvider jsModuleProvider);
}
