package com.tencent.falco.base;

/**
 * A service that takes its module config from the bootloader.
 */
public interface IConfigService<T> extends IService {
    void setConfig(T config);

    T getConfig();
}
