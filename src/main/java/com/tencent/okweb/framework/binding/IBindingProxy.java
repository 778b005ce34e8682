package com.tencent.okweb.framework.binding;

/**
 * The host's hooks for a binding (see IWebViewBindingProxy).
 */
public interface IBindingProxy {
}
