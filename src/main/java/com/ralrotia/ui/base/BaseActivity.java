/*
 * A base activity that sets shared behavior for the screens built on it. It rescales display
 * density so layouts are sized against a design 360 units wide, locks portrait orientation, and
 * applies window, animation and status bar settings through overridable hooks in onCreate. While
 * resumed it keeps a connectivity receiver registered and forwards changes to onNetworkChanged. It
 * passes touch events to an optional long-press helper and permission results to an optional
 * callback. Starting activities, finishing and orientation requests run inside try blocks that
 * absorb exceptions.
 */
package com.ralrotia.ui.base;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ralrotia.click.TouchLongPressHelper;
import com.ralrotia.commonutils.NetworkCallback;
import com.ralrotia.commonutils.NetworkChangeReceiver;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.ui.R;

public class BaseActivity extends FragmentActivity {


    /**
     * When set, it may consume permission results before the default handling runs.
     */
    private PermissionCallback permissionCallback;
    /**
     * System density and scaled density captured on the first adaptation. They are static, so
     * every activity in the process shares them, and a density of 0 means nothing has been
     * captured yet.
     */
    private static float density;
    private static float scaledDensity;


    private TouchLongPressHelper longClickUtil;

    /**
     * 在 Activity 中修改 DisplayMetrics, 让 Activity 按照宽度等比显示
     */

    private static void adaptScreenDensity(@NonNull Activity activity) {
        // Overwrites both the application's and this activity's DisplayMetrics so that dp and sp
        // follow screen width. With widthPixels 1080, density becomes 1080 / 360 = 3.0 and
        // densityDpi 3.0 * 160 = 480, whatever the device reports.
        Application application = activity.getApplication();
        DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();

        // Only the first call reads the real values, since later calls would see metrics this
        // method has already overwritten. The config listener is registered once for the same
        // reason.
        if (density == 0) {
            density = appDisplayMetrics.density;
            scaledDensity = appDisplayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(@NonNull Configuration newConfig) {
                    // Picks up a new scaledDensity after the font scale changes, so the next
                    // adaptation keeps that scale.
                    if (newConfig != null && newConfig.fontScale > 0) {
                        scaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }

        // 以 360 的设计宽度等比缩放
        float targetDensity = appDisplayMetrics.widthPixels / 360f;
        // Keeps the user's font scale. With system density 2.75 and scaledDensity 3.025 (ratio
        // 1.1), a target density of 3.0 gives a scaled density of 3.3.
        float targetScaledDensity = scaledDensity / density * targetDensity;
        int targetDensityDpi = (int) (targetDensity * 160);
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android 8.0 以外的系统固定竖屏
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Every API level except 8.0 (SDK 26) is locked to portrait. On 8.0 the orientation is
            // left as it is.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Runs on each creation, so each activity's own metrics are rescaled even after the static
        // values were captured.
        adaptScreenDensity(this);

        if (useNoTitleActionBar()) {
            // Window features must be requested before any content view is set, so this has to
            // stay in onCreate ahead of layout code.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }

        // Sets the transition for this activity's opening. Override it to change or drop the
        // transition.
        useActivityAnimation();

        // Both hooks default to true, so each subclass gets an immersive status bar with dark text
        // unless it overrides them.
        if (isStatusBarFullScreen()) {
            ScreenUtils.setFullScreenStatusBar(this);
            if (isStatusBarTextDark()) {
                ScreenUtils.setStatusBarTextDark(this);
            } else{
                ScreenUtils.setStatusBarTextLight(this);
            }
        }

    }

    public void setLongClickUtil(TouchLongPressHelper longClickUtil) {
        this.longClickUtil = longClickUtil;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The helper sees every event before normal dispatch, including events a child view later
        // consumes. Its handling does not change dispatch.
        if (longClickUtil != null) {
            longClickUtil.onTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }


    @Override
    public void finish() {
        // Any exception thrown while finishing is dropped without logging.
        try {
            super.finish();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;

        // Registered here and removed in onPause, so network changes reach the activity only while
        // it is resumed.
        registerNetworkListener(new NetworkCallback() {
            @Override
            public void onNetworkChanged(NetworkInfo networkInfo) {
                BaseActivity.this.onNetworkChanged(networkInfo);
            }
        });

    }

    protected void onNetworkChanged(NetworkInfo networkInfo) {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (permissionCallback != null) {
            // A true result marks the permission result as handled and skips the superclass, which
            // would otherwise pass it on to fragments.
            if (permissionCallback.onPermissionResult(requestCode, permissions, grantResults)) {
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    public interface PermissionCallback {
        boolean onPermissionResult(int requestCode, @NonNull String[] permissions,
                                   @NonNull int[] grantResults);
    }


    @Override
    public void startActivity(Intent intent) {
        // A failed start, such as no activity matching the intent, is logged with its message
        // instead of being thrown.
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            Logger.e("BaseActivity", e.getMessage());
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (Exception e) {
            Logger.e("BaseActivity", e.getMessage());
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // active is true only between onResume and onPause.
        active = false;
        unregisterNetworkListener();
    }


    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        try {
            // Exceptions from the platform are printed, and the current orientation is kept.
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private NetworkChangeReceiver networkReceiver;


    protected void registerNetworkListener(NetworkCallback callback) {
        if (callback == null) {
            return;
        }
        // While a receiver exists, later calls are ignored, so the first callback stays in force
        // until unregisterNetworkListener clears it.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver(this, callback);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, intentFilter);
        }
    }

    protected void unregisterNetworkListener() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            // Cleared so the next onResume can register a fresh receiver and the unregister is not
            // repeated.
            networkReceiver = null;
        }
    }

    private boolean active;

    public boolean isActive() {
        return active;
    }


    /**
     * 状态栏文字是否使用深色
     */
    public boolean isStatusBarTextDark() {
        return true;
    }

    /**
     * 是否设置了沉浸式状态栏
     */
    public boolean isStatusBarFullScreen() {
        return true;
    }


    /**
     * 是否使用fullscreen这样的布局;
     */
    public boolean useNoTitleActionBar() {
        return false;
    }


    public void useActivityAnimation() {
        overridePendingTransition(R.anim.activity_right_in_animation, R.anim.activity_right_out_animation);
    }


    /**
     * Hooks for subclasses to override, and the base implementations only log the event.
     */
    public void onShow() {
        Log.i("", "onShow");
    }

    public void onHide() {
        Log.i("", "onHide");
    }

    public void onForeground() {
        Log.i("", "onForeground");
    }

    public void onBackground() {
        Log.i("", "onBackground");
    }
}
