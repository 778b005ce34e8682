/*
 * Factory that makes a fresh JS module provider for a page.
 */
package com.tencent.okweb.framework.jsmodule;

public interface IJsModuleProviderCreator {
    IJsModuleProvider create();
}
