/*
 * Result of a permission request; both methods carry the requestCode that started it.
 */
package com.tencent.falco.widget.permission;

import java.util.List;

public interface PermissionCallback {
    void onPermissionGranted(String[] permissions, int requestCode);

    void onPermissionDenied(List<String> deniedPermissions, int requestCode);
}
