/*
 * Checks whether a URL belongs to the app's server and writes the account's session cookies for a
 * host. isAppUrl compares scheme, host, port and path prefix with the configured server URL, and
 * UrlRouter uses it to decide which pages may call the bridge. syncCookies reads the UUID, user id
 * and skey from AccountManager and sets one cookie per name on the URL's host.
 */
package com.ralrotia.webbridge;

import android.content.Context;
import android.net.Uri;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

public class CookieHelper {

    public static Boolean isAppUrl(String url) {
        AccountManager am = AccountManager.getInstance();
        String appServerURL = am.getConfig().getServerUrl();
        if (url == null || appServerURL == null) {
            return false;
        }
        Uri checkUri = Uri.parse(url.trim());
        Uri appUri = Uri.parse(appServerURL.trim());

        String checkScheme = checkUri.getScheme();
        String checkHost = checkUri.getHost();
        if (checkScheme == null || checkHost == null
                || !checkScheme.equalsIgnoreCase(appUri.getScheme())
                || !checkHost.equalsIgnoreCase(appUri.getHost())
                || checkUri.getPort() != appUri.getPort()) {
            return false;
        }

        return isPathWithin(checkUri.getPath(), appUri.getPath());
    }

    /**
     * Compares lowercased paths. With base "/app", "/app" and "/app/x" match but "/apple" does
     * not. With base "/app/", "/app/x" and "/app" match. A null, empty or "/" base accepts every
     * path.
     */
    private static boolean isPathWithin(String path, String basePath) {
        if (basePath == null || basePath.isEmpty() || basePath.equals("/")) {
            return true;
        }
        if (path == null) {
            return false;
        }
        String checkPath = path.toLowerCase();
        String base = basePath.toLowerCase();
        if (base.endsWith("/")) {
            return checkPath.startsWith(base) || checkPath.equals(base.substring(0, base.length() - 1));
        }
        return checkPath.equals(base) || checkPath.startsWith(base + "/");
    }

    public static void syncDefaultCookies(Context context) {
        CookieHelper.syncCookies(context, AccountManager.getInstance().getServerUrl());
    }

    public static void syncCookies(Context context, String url) {
        String uuid, cookieStr;
        AppConfig ac = AccountManager.getInstance().getConfig();
        // A missing UUID or skey becomes "", and a user id of 0 is treated as absent. All three
        // later become the literal '' so that each cookie still has a value.
        uuid = (AccountManager.getInstance().getUuid() != null) ? AccountManager.getInstance().getUuid() : "";

        long uid = ac.getUserId();
        String uidStr = (uid != 0) ? String.valueOf(ac.getUserId()) : "";

        String skey = (ac.getSkey() != null) ? ac.getSkey() : "";

        // Below API level 21 a CookieSyncManager instance is created first, as the older cookie
        // API requires.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }

        Uri uri = Uri.parse(url);
        CookieManager cookieManager = CookieManager.getInstance();
        String domain = uri.getHost();

        // A URL without a host sets no cookies at all.
        if (domain != null && domain.length() != 0) {

            String[] cookieNames = new String[] { "UUID", "UID", "SKEY" };

            String[] cookieValues = new String[] {
                uuid.length() > 0 ? uuid : "''",
                uidStr.length() > 0 ? uidStr : "''",
                skey.length() > 0 ? skey : "''"
            };

            for (int i = 0; i < cookieNames.length; i++) {
                cookieStr = String.format("%s=%s", cookieNames[i], cookieValues[i]);
                // Each cookie is set against the bare host, with one setCookie call per name, for
                // example "UID=42".
                cookieManager.setCookie(domain, cookieStr);
            }
        }
    }
}
