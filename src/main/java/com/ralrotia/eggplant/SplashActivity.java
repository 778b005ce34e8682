package com.ralrotia.eggplant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.ralrotia.boot.launch.LaunchTimer;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.AppDirs;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.splash.SplashCallbackHolder;
import com.ralrotia.eggplant.splash.UserGuideActivity;
import com.ralrotia.eggplant.userRegister.GenderSelectActivity;
import com.ralrotia.eggplant.userRegister.UserInfoEditActivity;
import com.ralrotia.eggplant.userRegister.UserRegistActivity;
import com.ralrotia.eggplant.userRegister.register.RegisterSession;
import com.ralrotia.report.AppEventReporter;
import com.ralrotia.report.InstallStateTracker;
import com.ralrotia.ui.base.BaseActivity;

import java.io.File;

public class SplashActivity extends BaseActivity {

    private View splashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LaunchTimer.get("appLaunch").mark("splash onCreate begin");
        super.onCreate(savedInstanceState);

        // An intent addressed to this app's own package is counted as a push open.
        if (getIntent() != null && getIntent().getPackage() != null &&
                getIntent().getPackage().equals("com.ralrotia.eggplant")) {
            AppEventReporter.getInstance().reportPush("");
        }

        // This flag means the app's task already existed and was brought forward. Finishing here
        // avoids running the launch flow again over it.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        splashView = findViewById(R.id.flash_view);
        AppDirs.prepare(new AppDirs.DirectoryCallback() {
            @Override
            public void onResult(File cacheDir) {
                if (cacheDir != null) {
                    AppConfig appConfig = AccountManager.getInstance().getConfig();
                    if (appConfig != null) {
                        // The version is saved only when the cache directory and the config are
                        // both available. scheduleHome runs either way.
                        InstallStateTracker.getInstance().saveVersion(appConfig.getAppVersion());
                    }
                }
                scheduleHome();
            }
        });

        LaunchTimer.get("appLaunch").mark("splash onCreate end");
    }

    private void scheduleHome() {
        // Routing waits 1000 ms after the directories are ready.
        splashView.postDelayed(() -> proceed(), 1000);
    }

    private void proceed() {
        routeNext();
    }

    /**
     * Checks run in order: the guide, then login or registration, then profile completeness, and
     * finally MainActivity.
     */
    private void routeNext() {
        if (!isGuideShowed()) {
            showUserGuide();
            return;
        }

        if (UserManager.getInstance().isLoggedOut()) {
            if (RegisterSession.getInstance().isVerifyEnabled()) {
                // Request code 10000 is shared. Any result for it in onActivityResult leads to
                // registration.
                startActivityForResult(new Intent(this, GenderSelectActivity.class), 10000);
            } else {
                startUserRegistration();
            }
            return;
        }

        if (!UserManager.getInstance().isUserInfoComplete()) {
            startActivity(new Intent(this, UserInfoEditActivity.class));
            finish();
            return;
        }

        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A deep link is forwarded to MainActivity, which dispatches it in onResume.
        if (getIntent() != null && getIntent().getData() != null) {
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000) {
            startUserRegistration();
        }
    }

    private void startUserRegistration() {
        startActivityForResult(new Intent(this, UserRegistActivity.class), 10000);
        // The splash finishes right after starting registration, so that result never returns
        // here.
        finish();
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    public void useActivityAnimation() {
    }

    private void showUserGuide() {
        startActivity(new Intent(SplashActivity.this, UserGuideActivity.class));
        // The callback is held in a static field and cleared after it fires, so routing resumes
        // once when the guide ends.
        SplashCallbackHolder.listener = new SplashCallbackHolder.OnGuideFinishListener() {
            @Override
            public void onGuideFinished() {
                markGuideShown();
                routeNext();
                SplashCallbackHolder.listener = null;
            }
        };
    }

    private boolean isGuideShowed() {
        // The guide flag lives in the "curUser" preferences.
        SharedPreferences pref = AppContext.getContext()
                .getSharedPreferences("curUser", Context.MODE_PRIVATE);
        return pref.getBoolean("SPLASH_GUIDE_SHOWED", false);
    }

    private void markGuideShown() {
        SharedPreferences pref = AppContext.getContext()
                .getSharedPreferences("curUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("SPLASH_GUIDE_SHOWED", true);
        // commit writes synchronously, so the flag is stored before routing continues.
        editor.commit();
    }

}
