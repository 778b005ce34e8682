/*
 * Factory that gives a binding its host hooks for a given adapter.
 */
package com.tencent.okweb.framework.binding;

import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;

public interface BindingProxyCreator {
    IBindingProxy create(BaseWebAdapter adapter);
}
