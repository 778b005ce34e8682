package com.tencent.falco.widget.permission;

import com.tencent.okweb.framework.permission.ProxyPermissionActivity;

/**
 * The permission proxy the app declares in its manifest: asks for the permissions in the
 * "permission_list" extra and hands the answer to the listener that RequestPermission set.
 */
public class BasePermissionActivity extends ProxyPermissionActivity {

    public interface PermissionListener extends com.tencent.okweb.framework.permission.PermissionListener {
    }
}
