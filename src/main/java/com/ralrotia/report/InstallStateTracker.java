/*
 * Decides at launch whether the app was freshly installed, reinstalled, updated or started
 * normally. It compares the version stored in user preferences with the running app's version and
 * checks for a backup version file. A non-normal result rewrites the stored version in both the
 * preferences and the backup file and is reported through AppEventReporter; an update is also
 * reported with both versions.
 */
package com.ralrotia.report;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.AppDirs;
import com.ralrotia.commonutils.DeviceUtil;
import com.ralrotia.commonutils.UserPreferences;
import com.ralrotia.commonutils.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * 安装状态的管理器
 *
 */
public class InstallStateTracker {
    private static InstallStateTracker instance;

    /**
     * Lazy singleton; every call synchronizes on the class.
     */
    public static InstallStateTracker getInstance() {
        synchronized (InstallStateTracker.class) {
            if (instance == null) {
                instance = new InstallStateTracker();
            }
            return instance;
        }
    }
    private int launchCount = 0;
    private InstallType installType = InstallType.NormalStart;

    /**
     * 安装类型枚举
     */
    public enum InstallType {
        NormalStart, // 正常启动
        NewInstall, // 第一次安装启动
        UpdateVersion, // 版本更新
        ReInstall // 重新安装
    }

    public void checkInstallState(){
        //获取当前应用的最新版本号
        AppConfig appConfig = AccountManager.getInstance().getConfig();

        //获取保持的应用的上一次数据版本号
        UserPreferences pref = UserPreferences.getInstance();
        SharedPreferences sp = pref.getUserPreferences();
        if (sp == null) return;

        String preferencesVersion = sp.getString("GobalState.version", "");
        // With no stored version, a backup file left under the device id directory means the app
        // ran before, so the launch counts as a reinstall; otherwise it is a new install.
        if (TextUtils.isEmpty(preferencesVersion)) {
            if(hasVersionFile()) {//有过版本号获取，却没有最新版本号记录，重新安装
                installType = InstallType.ReInstall;
            } else {
                installType = InstallType.NewInstall;
            }
        } else if (isNewerVersion(preferencesVersion, appConfig.getAppVersion())) {
            installType = InstallType.UpdateVersion;//版本更新
            AppEventReporter.getInstance().reportAppUpdate(preferencesVersion, appConfig.getAppVersion());
        }

        // Only non-normal starts write and report, so a normal launch leaves the stored version
        // untouched; commit writes synchronously before the backup file is saved and the install
        // is reported.
        if (installType != InstallType.NormalStart){
            //保持最新版本号记录
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("GobalState.version", appConfig.getAppVersion());
            editor.commit();
            saveVersion(appConfig.getAppVersion());

            // 安装类型上报
            AppEventReporter.getInstance().reportInstall(installType);
        }
    }

    private boolean hasVersionFile() {
        String deviceId = DeviceUtil.getDeviceId(AppContext.getContext());
        File versionFile = new File(AppDirs.getRootPath() + "/" + deviceId, "version");
        return versionFile.exists();
    }

    /**
     * 保存版本到sd卡作为二级备份
     * @param version version
     */
    public void saveVersion(final String version) {
        AppDirs.requestFile("version", new AppDirs.DirectoryCallback() {
            @Override
            public void onResult(File dir) {
                if (dir == null) return;
                // The callback's File is used as the version file itself, and only its immediate
                // parent is created, with mkdir rather than mkdirs.
                File file = dir;
                if (!file.getParentFile().exists()) { // 版本文件所在目录不存在，创建之
                    file.getParentFile().mkdir();
                }
                try {
                    if (!file.exists()) { // 文件不存在，尝试新建
                        if (!file.createNewFile()) return; // 新建失败退出
                    }

                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // ObjectOutputStream writes its stream header first, and writeChars then
                        // writes each char as two bytes, so the file holds more than the plain
                        // version text.
                        ObjectOutputStream out = new ObjectOutputStream(fos);
                        out.writeChars(version);
                        out.close();
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    Logger.e("GobalState", "saveSDCacheVersion e:" + e.toString());
                }
            }
        }, false);
    }

    /**
     * 判断更新
     * @param currentVersion
     * @param serverVersion
     * @return false：远程版本不比当前版本更新，不应当更新
     *          true：远程版本比当前版本更新，应当更新
     */
    private boolean isNewerVersion(String currentVersion, String serverVersion) {
        // Compares the dot-separated numeric parts from left to right over the shorter length and
        // returns true only when serverVersion is ahead. For example, "1.2.3" against "1.3" is
        // true at the second part, while "1.2" against "1.2.1" is false because extra parts are
        // not compared.
        String[] clientVersions = currentVersion.split("\\.");
        String[] serverVersions = serverVersion.split("\\.");

        int len = Math.min(clientVersions.length, serverVersions.length);
        if (len == 0) return false;

        for (int i = 0; i < len; i++) {
            int clientVersion = Integer.parseInt(clientVersions[i]);
            int newVersion = Integer.parseInt(serverVersions[i]);

            if (newVersion > clientVersion) {
                return true;
            } else if (newVersion < clientVersion) {
                return false;
            }
        }

        return false;
    }
}
