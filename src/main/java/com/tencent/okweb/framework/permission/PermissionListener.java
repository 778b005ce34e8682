/*
 * Receives the raw permission result that ProxyPermissionActivity hands on.
 */
package com.tencent.okweb.framework.permission;

public interface PermissionListener {
    void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
