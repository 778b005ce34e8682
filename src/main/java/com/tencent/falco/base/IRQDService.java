/*
 * Declares a service that takes the current user's uid through setUid.
 */
package com.tencent.falco.base;

public interface IRQDService extends IService {
    void setUid(String uid);
}
