/*
 * Reads the request code and permission names from its intent, asks the system once, then passes
 * the answer to PermissionUtil and closes.
 */
package com.ralrotia.commonutils;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Transparent screen that asks for the permissions of {@link PermissionUtil#requestPermissions}
 * and hands the result back to it.
 */
public class PermissionActivity extends Activity {
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getIntent().getIntExtra("KEY_REQUEST_CODE", 0);
        String[] permissions = getIntent().getStringArrayExtra("KEY_PERMISSONS");
        // Only on a first creation, so a screen rebuilt after a configuration change does not ask
        // again.
        if (savedInstanceState == null) {
            requestPermissions(permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finishing right after dispatch keeps the transparent screen from staying on top.
        finish();
    }
}
