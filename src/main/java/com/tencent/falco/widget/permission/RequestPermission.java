/*
 * Runs a runtime-permission request and reports the outcome through a PermissionCallback. Callers
 * chain permission, requestCode and callback, then call request, which drops permissions already
 * held. If any remain, it registers itself as BasePermissionActivity's static listener and starts
 * that activity with the list, and the answer arrives in onRequestPermissionsResult. Both paths
 * end in onGranted or onDenied, which pass the request code back unchanged.
 */
package com.tencent.falco.widget.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class RequestPermission implements BasePermissionActivity.PermissionListener {
    private Context mContext;
    private PermissionCallback mCallback;
    private int mRequestCode;

    /**
     * Full list as given by the caller; onGranted reports this whole list, not only the
     * permissions that had to be asked for.
     */
    private String[] mPermissions;
    /**
     * Subset still missing when request ran, kept so that an empty result array can report every
     * one of them as denied.
     */
    private String[] mRequestedPermissions;

    public RequestPermission(Context context) {
        mContext = context;
    }

    public RequestPermission permission(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public RequestPermission requestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    /**
     * 权限回调
     */
    public RequestPermission callback(PermissionCallback callback) {
        mCallback = callback;
        return this;
    }

    public void request() {
        // Android Version < 6.0
        if (Build.VERSION.SDK_INT < 23) {
            // Below API level 23 permissions are granted at install time, so success is reported
            // without any check.
            onGranted();
            return;
        }

        // 是否获取权限
        mRequestedPermissions = getDeniedPermissions(mPermissions);

        // An empty array means everything is already held, so no activity starts and the callback
        // fires at once.
        if (mRequestedPermissions.length > 0) {
            // 注册监听器
            BasePermissionActivity.setPermissionListener(this);

            // 通过BasePermissionActivity请求权限
            Intent intent = new Intent(mContext, BasePermissionActivity.class);
            intent.putExtra("permission_list", mRequestedPermissions);
            // Needed because mContext may be an application or service context rather than an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            onGranted();
        }
    }

    private String[] getDeniedPermissions(String... permissions) {
        List<String> deniedList = new ArrayList<>(1);
        // permission must have been called first; a null mPermissions makes this loop throw.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        return deniedList.toArray(new String[deniedList.size()]);
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        List<String> denyList = new ArrayList<>();
        // This assumes grantResults matches permissions in length and order. An empty result
        // array means the request was cancelled, so every requested permission counts as denied.
        if (grantResults.length == 0) {
            for (String requested : mRequestedPermissions) {
                denyList.add(requested);
            }
        }
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denyList.add(permissions[i]);
            }
        }

        // One denial is enough to take the denied path; for example, with two permissions
        // requested and one refused, onDenied receives only the refused one.
        if (denyList.isEmpty()) {
            onGranted();
        } else {
            onDenied(denyList);
        }
    }

    private void onGranted() {
        // With no callback set, the outcome is dropped without notice.
        if (mCallback != null) {
            mCallback.onPermissionGranted(mPermissions, mRequestCode);
        }
    }

    private void onDenied(List<String> permissions) {
        if (mCallback != null) {
            mCallback.onPermissionDenied(permissions, mRequestCode);
        }
    }
}
