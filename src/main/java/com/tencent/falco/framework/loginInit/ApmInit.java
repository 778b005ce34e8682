/*
 * Registers a login listener, only when an APM service exists at init time, that initializes APM
 * after each successful login. The call passes the user id, the app version and a value read from
 * the manifest meta-data. Failed logins are ignored.
 */
package com.tencent.falco.framework.loginInit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.component.appx.utils.FalcoUtils;
import com.tencent.falco.base.IAPMService;
import com.tencent.falco.base.login.ILoginService;
import com.tencent.falco.base.login.LoginCallback;
import com.tencent.falco.base.login.LoginInfo;
import com.tencent.falco.framework.Falco;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * qapm初始化模块，监听登录回调，在登录成功后进行初始化
 */

public class ApmInit {
    /**
     * 初始化
     */
    public static void init() {
        final Logger mLogger = LoggerFactory.getLogger(ApmInit.class);
        // Availability is checked once here; the callback looks the service up again each time a
        // login succeeds.
        if (Falco.getService(IAPMService.class) != null) {
            Falco.getService(ILoginService.class).addLoginListener(new LoginCallback() {

                @Override
                public void onSucceed(LoginInfo loginInfo) {
                    Context app = Falco.getApplication();
                    String uid = loginInfo.id;
                    // Stays "" if the package lookup throws; becomes null when the app has no
                    // meta-data bundle, and is also null if that key is absent.
                    String rdmUuId = "";
                    try {
                        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                        //通过代码获取META标签的值
                        rdmUuId = info.metaData == null ? null : info.metaData.getString("com.tencent.rdm.uuid");
                    } catch (PackageManager.NameNotFoundException e) {
                        mLogger.warn(e.toString());
                    }

                    // A configured version name wins; an empty or null one falls back to the
                    // installed package's versionName.
                    String versionName = TextUtils.isEmpty(FalcoUtils.AppConfig.versionName()) ? getVersionName(app) : FalcoUtils.AppConfig.versionName();
                    boolean initResult = Falco.getService(IAPMService.class)
                            .initAPM(app, uid, versionName, rdmUuId);
                    if (mLogger.isInfoEnabled()) {
                        mLogger.info("initQAPM result {}", initResult);
                    }
                }

                @Override
                public void onFail(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Returns "unknown" when the package is not found; the package's own versionName may itself be
     * null.
     */
    private static String getVersionName(Context context) {
        String versionName;
        PackageManager mpackageManager = context.getPackageManager();
        try {
            PackageInfo mPackageInfo = mpackageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = mPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "unknown";
            e.printStackTrace();
        }
        return versionName;
    }
}
