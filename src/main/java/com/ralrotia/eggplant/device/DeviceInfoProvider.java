/*
 * Supplies the AppConfig values that the shared libraries read. Some are fixed here, such as the
 * app version, short name, environment, keys and API version. Others are read on each call from
 * the channel info, the boot config, the telephony service, the debug settings and the signed-in
 * user, so the user fields follow UserManager's current state. The server URL comes from a system
 * property when one is set, and otherwise from a debug setting.
 */
package com.ralrotia.eggplant.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ralrotia.boot.channel.ChannelInfo;
import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.account.AppConfig;
import com.ralrotia.eggplant.debug.DebugSettings;
import com.ralrotia.eggplant.session.UserManager;

import java.util.Arrays;
import java.util.List;

public class DeviceInfoProvider implements AppConfig {
    @Override
    public String getAppVersion() {
        return "1.1.4.1093";
    }

    @Override
    public String getAppShortName() {
        return "QZ";
    }

    @Override
    public String getEnvironment() {
        return "DEV";
    }

    @Override
    public String getChannel() {
        String channel = ChannelInfo.getChannel();
        // A missing channel is reported as "0".
        return channel != null ? channel : "0";
    }

    @Override
    public String getBootIdentifier() {
        return BootConfig.getInstance().getIdentifier();
    }


    @Override
    public String getDeviceId() {
        // Any failure, such as a denied permission or a missing telephony service, yields an empty
        // string instead of an exception, and a null device id also becomes "".
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            if (imei == null) {
                imei = "";
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return imei;
    }

    @Override
    public String getAppKey() {
        return "YOUR_APP_KEY";
    }

    @Override
    public String getServerUrl() {
        // The setting server.url (a system property) points the app at another backend, e.g. the
        // stand-in of stubs/backend on this machine.
        String url = System.getProperty("server.url");
        if (url != null && !url.isEmpty()) {
            return url;
        }
        // launchCount selects the backend: 0 gives the production host, 1 the test host, and any
        // other value, including a negative one, the staging host.
        int type = DebugSettings.getInstance().launchCount;

        if (type == 0) {
            return "https://prod.server.example";
        } else if (type == 1) {
            return "http://test.server.example";
        } else {
            return "http://staging.server.example";
        }
    }

    @Override
    public long getUserId() {
        return UserManager.getInstance().userId;
    }

    @Override
    public String getUserPhone() {
        // With no userInfo, both the phone number and the user key come back as empty strings, not
        // null.
        if (UserManager.getInstance().userInfo != null) {
            return UserManager.getInstance().userInfo.phoneNumber;
        }
        return "";
    }

    @Override
    public String getSkey() {
        if (UserManager.getInstance().userInfo != null) {
            return UserManager.getInstance().userInfo.userKey;
        }
        return "";
    }

    @Override
    public List<String> getPackageNameList() {
        return Arrays.asList("com.quyue.android", "com.immomo.momo", "me.yidui");
    }

    @Override
    public String getAppId() {
        return "YOUR_APP_ID";
    }

    @Override
    public String getPublicKey() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAimg0XHYt75YCihA5/LZSZdAENX0GLDPVv4CHBtC0wKLV1Ks8mrV8MZqWy+s78uYvFjvDMVeh2dgdNu0CPPSaqwFdI17+HqhLoKeSGrWJ7g0kxTcjY2oxaC1zZuSnRx0XaOAQFEMgdDEYJbAoHOIAmdIH7feQVevYZ+AJ9VqnELyQcyxuz7ifcDCyE2SGUJFn6XtcEYk8gumN0jrMwTWYwGUkMvDOPwG+lH//zyEL2P2fAS32sTDWATZsNItsB7CzXEWkfzYMNPWEEXcLpulMSSgnTInhU6NMdwOx6KmR3inRebSfME0N30GKvCWua246pxIFKVu1Kh1v99eSW0IDZwIDAQAB";
    }

    @Override
    public String getApiVersion() {
        return "1";
    }


}
