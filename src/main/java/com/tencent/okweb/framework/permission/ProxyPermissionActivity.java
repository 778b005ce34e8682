package com.tencent.okweb.framework.permission;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * Asks for the permissions in the "permission_list" extra and hands the answer to the listener
 * that RequestPermission set. The app declares a subclass in its manifest.
 */
public abstract class ProxyPermissionActivity extends Activity {
    private static final int REQUEST_CODE = 1;
    private static PermissionListener sListener;

    public static void setPermissionListener(PermissionListener listener) {
        sListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("permission_list");
        if (permissions == null || permissions.length == 0 || Build.VERSION.SDK_INT < 23) {
            finish();
            return;
        }
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionListener listener = sListener;
        sListener = null;
        if (listener != null) {
            listener.onRequestPermissionsResult(permissions, grantResults);
        }
        finish();
    }
}
