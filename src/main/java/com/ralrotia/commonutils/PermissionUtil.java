/*
 * Asks Android for runtime permissions in two ways and reports the outcomes to a per-call callback
 * and to one optional global listener. requestPermission passes the names to RxPermissions and
 * turns each per-permission result into a granted/rationale pair. requestPermissions instead
 * starts PermissionActivity with the names and a fresh request code, and parks its callback in a
 * static map under that code. onRequestPermissionsResult later takes the grant array for that
 * code, notifies the listener, and delivers and drops the parked callback. Both ways announce each
 * name to the listener through onRequest before asking.
 */
package com.ralrotia.commonutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.ralrotia.commonutils.log.Logger;

public class PermissionUtil {

    /**
     * Shared by every call; an entry lives from requestPermissions until
     * onRequestPermissionsResult delivers it for the matching code.
     */
    private static final SparseArray<PermissionResultCallback> callbacks = new SparseArray<>();

    private static int sRequestCode = 0;

    /**
     * One process-wide slot, so setting a listener replaces the previous one; null turns off all
     * listener notifications.
     */
    public static PermissionListener listener = null;
    /**
     * 监听权限申请回调事件
     * @param listener
     */
    public static void setListener(PermissionListener listener) {
        PermissionUtil.listener = listener;
    }
    /**
     * 动态申请权限
     * @param activity
     * @param callback 权限回调
     * @param permissions 要获取的权限列表
     */
    public static void requestPermission(Activity activity, final PermissionRequestCallback callback, String...permissions) {
        try {
            Logger.info("PermissionUtil","start requestPermission 1:"+permissions);
            if(listener!=null){
                for(String permission:permissions){
                    listener.onRequest(permission);
                }
            }
            new com.tbruyelle.rxpermissions2.RxPermissions(activity)
                    .requestEach(permissions)
                    .subscribe(new io.reactivex.functions.Consumer<com.tbruyelle.rxpermissions2.Permission>() {
                        @Override
                        public void accept(com.tbruyelle.rxpermissions2.Permission permission) throws Exception {
                            // These defaults are what the final branch reports: not granted, with
                            // rationale false.
                            boolean granted = false;
                            boolean shouldShowRequestPermissionRationale = false;

                            // Three outcomes: granted gives (true, false), denied with rationale
                            // gives (false, true), and denied with never-ask-again keeps the
                            // defaults (false, false).
                            if (permission.granted) {
                                Logger.info("PermissionUtil",permission.name + " request granted...");
                                granted = true;
                                shouldShowRequestPermissionRationale = false;

                            } else if (permission.shouldShowRequestPermissionRationale) {
                                Logger.info("PermissionUtil",permission.name + " request denied...");
                                shouldShowRequestPermissionRationale = true;

                            } else {
                                Logger.info("PermissionUtil",permission.name + " is denied and never ask again...");
                            }
                            // Callback and listener are both optional, and each emitted result
                            // reaches both.
                            if(callback != null){
                                callback.onResult(granted, shouldShowRequestPermissionRationale, permission.name);
                            }
                            if(listener != null){
                                listener.onPermissionResult(permission.name, granted);
                            }
                        }
                    });
            
        }catch (Exception ex) {
            // Errors that reach this catch are logged by message only and are not rethrown.
            Logger.error("PermissionUtil",ex.getMessage());
        }

    }
    /**
     * Delivers the grant results of a requestPermissions call. The listener sees each name, with
     * granted meaning PERMISSION_GRANTED, only when both arrays are non-null and the same length.
     * The parked callback gets the raw arrays even when that check fails.
     */
    static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissions != null && grantResults != null && permissions.length == grantResults.length){
            for(int i = 0; i < permissions.length; i ++){
                String permission = permissions[i];
                int grantResult = grantResults[i];
                Logger.info("PermissionUtil",permission + ":" + grantResult);
                if(listener != null){
                    listener.onPermissionResult(permission, (grantResult == PackageManager.PERMISSION_GRANTED));
                }
            }
        }
        PermissionResultCallback callback = callbacks.get(requestCode);
        if(callback != null){
            callback.onRequestResult(permissions, grantResults);
            // Removing the entry makes each code deliver once; a second result for the same code
            // finds no callback.
            callbacks.remove(requestCode);
        }

    }

    public interface PermissionResultCallback {
        void onRequestResult(String[] permissions, int[] grantResults);
    }
    public static void requestPermissions(Context context, String[] permissions, PermissionResultCallback callback) {
        Logger.info("PermissionUtil","start requestPermission 2:"+permissions);
        if(listener!=null){
            for(String permission:permissions){
                listener.onRequest(permission);
            }
        }
        // Post-increment hands out 0, 1, 2 and so on, so each pending request has its own key in
        // callbacks.
        int requestCode = sRequestCode++;
        Intent intent = new Intent(context, PermissionActivity.class);
        // NEW_TASK lets the activity be started from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_PERMISSONS", permissions);
        intent.putExtra("KEY_REQUEST_CODE", requestCode);
        context.startActivity(intent);
        callbacks.put(requestCode, callback);
    }
    public interface PermissionRequestCallback {
        void onResult(boolean granted, boolean shouldShowRequestPermissionRationale, String mPermission);
    }
    public interface PermissionListener{
        void onRequest(String permission);
        void onPermissionResult(String permission,boolean granted);
    }
}
