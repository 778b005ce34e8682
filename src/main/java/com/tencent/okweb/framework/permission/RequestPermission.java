/*
 * Builds a runtime permission request through chained setters, then request() works out which of
 * the permissions are still missing. It reports them as granted at once when nothing needs asking.
 * Otherwise it registers itself as the static listener of ProxyPermissionActivity and starts the
 * given proxy subclass with the missing permissions under "permission_list". The proxy later calls
 * onRequestPermissionsResult, which sorts the results into the granted or denied callback.
 * permission, requestCode and callback must all be set before request(), and with no callback
 * every outcome is dropped silently.
 */
package com.tencent.okweb.framework.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.tencent.okweb.framework.core.manager.OkWebManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态请求权限的请求类
 * <p>
 * 需要先继承{@link ProxyPermissionActivity}注册到AndroidManifest中。
 * <p>
 * 使用: new RequestPermission().permission("xxx1", "xxx2")
 * .requestCode(101).callback(callback)
 * .request(TestPermissionActivity.class);
 */

public class RequestPermission implements PermissionListener{

    private static final String TAG = "RequestPermission";

    /**
     * The full list from permission(); onGranted reports this whole list even when only part of it
     * had to be asked for.
     */
    private String[] mPermissions;
    private int mRequestCode;
    private PermissionCallback mCallback;
    /**
     * The missing subset actually sent to the proxy, kept so that a cancelled request can deny
     * exactly these.
     */
    private String[] mRequestedPermissions;

    /**
     * 添加权限
     */
    public RequestPermission permission(String... permission){
        mPermissions = permission;
        return this;
    }

    /**
     * 设置这次权限的请求码
     */
    public RequestPermission requestCode(int requestCode){
        mRequestCode = requestCode;
        return this;
    }

    /**
     * 设置回调
     */
    public RequestPermission callback(PermissionCallback callback){
        mCallback = callback;
        return this;
    }

    /**
     * 请求权限
     */
    public void request(Class<? extends ProxyPermissionActivity> proxyClass){
        // Below API level 23 permissions are granted at install time, so nothing is checked and
        // success is reported straight away.
        if(Build.VERSION.SDK_INT < 23){
            onGranted();
        }else{
            mRequestedPermissions = getDeniedPermissions(mPermissions);
            if(mRequestedPermissions.length <= 0){
                onGranted();
            }else{
                Context context = OkWebManager.getInstance().getApplication().getApplicationContext();
                // The listener is set before the activity starts so the proxy can hand results
                // back to this instance.
                ProxyPermissionActivity.setPermissionListener(this);
                Intent intent = new Intent(context, proxyClass);
                intent.putExtra("permission_list", mRequestedPermissions);
                // The start comes from the application context rather than an activity, which
                // requires the new-task flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    //获取拒绝的权限
    private String[] getDeniedPermissions(String... permissions){
        List<String> list = new ArrayList<>(1);
        Context context = OkWebManager.getInstance().getApplication().getApplicationContext();
        for(String permission : permissions){
            // For example, asking for CAMERA and LOCATION with CAMERA already granted leaves only
            // LOCATION to request.
            if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                list.add(permission);
            }
        }

        String[] ret =  list.toArray(new String[list.size()]);
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        List<String> denyList = new ArrayList<>();
        // grantResults[i] belongs to permissions[i]. An empty result array means the request was
        // cancelled, so every requested permission counts as denied.
        if(grantResults.length == 0){
            for(String requested : mRequestedPermissions){
                denyList.add(requested);
            }
        }
        for(int i = 0 ; i < permissions.length; i++){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                denyList.add(permissions[i]);
            }
        }
        // Only when no permission ended up in the deny list does the whole request count as
        // granted.
        if (denyList.isEmpty()){
            onGranted();
        } else{
            onDenied(denyList);
        }
    }

    private void onGranted(){
        if(mCallback != null){
            mCallback.onPermissionGranted(mPermissions, mRequestCode);
        }
    }

    private void onDenied(List<String> deniedPermissions){
        if(mCallback != null){
            mCallback.onPermissionDenied(deniedPermissions, mRequestCode);
        }
    }

}
