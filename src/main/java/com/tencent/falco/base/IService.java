package com.tencent.falco.base;

import com.tencent.falco.base.context.FalcoContext;

/**
 * A platform service: built by its no-argument constructor, then onLoad with the framework's
 * context; onUnload when the framework unloads it.
 */
public interface IService {
    void onLoad(FalcoContext context);

    void onUnload();
}
