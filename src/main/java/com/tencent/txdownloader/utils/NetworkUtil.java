/*
 * Answers connectivity questions for the downloader through Android's ConnectivityManager and
 * sorts the active connection into wifi, 2G, 3G, 4G or other. init must run first, because the
 * no-argument checks (isWiFi, is2GNetwork, is3GNetwork, is4GNetwork, isNetworkAvailable and
 * isNeedReconnect) all read the stored mContext. isNeedReconnect chains those checks into a single
 * reconnect decision. The methods that take a Context work without init.
 */
package com.tencent.txdownloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tencent.txdownloader.service.DownLoadService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {

    /**
     * Shared by log and isNeedReconnect.
     */
    private static Logger logger = LoggerFactory.getLogger(DownLoadService.class);

    public static void log(String msg) {
        logger.info(msg);
    }

    /**
     * Set only by init. Before init it is null, and every no-argument check ends in a
     * NullPointerException.
     */
    public static Context mContext;

    public static void init(Context context) {
        // The application context is kept, not the caller's, so this static field does not hold on
        // to an Activity or Service.
        mContext = context.getApplicationContext();
    }

    public static boolean hasShow4gTips = false;

    public static boolean isMobileNetworkInfo(NetworkInfo networkinfo) {
        if (networkinfo == null)
            return false;
        // Both ConnectivityManager.TYPE_MOBILE and type value 50 count as mobile. A null input
        // gives false.
        if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE || 50 == networkinfo.getType())
            return true;
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            log("NetWorkState Unavailabel");
            return false;
        }
        // Scans every network, not only the default one, and returns true on the first CONNECTED
        // entry. A null array or no connected entry gives false.
        NetworkInfo networkinfo[] = manager.getAllNetworkInfo();
        if (networkinfo != null) {
            for (int i = 0; i < networkinfo.length; i++) {
                if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    log("NetWorkState Availabel");
                    return true;
                }
            }
        }
        return false;
    }

    public static NetworkInfo getNetworInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            log("NetWorkState Unavailabel");
            return null;
        }
        // The active network is preferred when isAvailable is true. Otherwise the first CONNECTED
        // entry from the full list is returned, and null if there is none.
        NetworkInfo defaultNetwork = manager.getActiveNetworkInfo();
        if (defaultNetwork != null && defaultNetwork.isAvailable()) {
            log("default NetWorkState Availabel");
            return defaultNetwork;
        }

        NetworkInfo networkinfo[] = manager.getAllNetworkInfo();
        if (networkinfo != null) {
            for (int i = 0; i < networkinfo.length; i++) {
                if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    log("NetWorkState Availabel");
                    return networkinfo[i];
                }
            }
        }

        return null;
    }

    /**
     * 获取网络类别（WiFi、2G、3G、其他）
     */
    public static int getNetworkType(Context context) {
        // Stays 0 when there is no manager, no connected active network, or a mobile subtype not
        // listed below. For example, an LTE subtype reaches the inner default and yields 0, which
        // is why is4GNetwork tests the subtype itself.
        int type = 0;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                int mobileType = networkInfo.getType();
                switch (mobileType) {
                    case ConnectivityManager.TYPE_WIFI:
                        type = 1;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        int mobile = networkInfo.getSubtype();
                        switch (mobile) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                type = 2;
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                type = 3;
                                break;
                            default:
                                break;
                        }
                        // Without this break, a mobile network would fall into the outer default
                        // and be overwritten with 4.
                        break;
                    default:
                        // Any other connected type, one that is neither wifi nor mobile, maps to
                        // 4.
                        type = 4;
                        break;
                }
            }
        }
        return type; // 0:无网络或未知, 1:WIFI, 2:2G, 3:3G, 4:其他非移动网络
    }

    /**
     * 当前网络是否是wifi
     */
    public static boolean isWiFi() {
        int type = getNetworkType(mContext);
        return type == 1;
    }

    public static boolean is2GNetwork() {
        int type = getNetworkType(mContext);
        return type == 2;
    }

    public static boolean is3GNetwork() {
        int type = getNetworkType(mContext);
        return type == 3;
    }

    public static boolean is4GNetwork() {
        // Reads the subtype directly because getNetworkType maps LTE to 0. A null manager or an
        // inactive network gives false.
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
                && info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE;
    }

    /**
     * 当前网络是否可用
     */
    public static boolean isNetworkAvailable() {
        boolean result = isNetworkAvailable(mContext);
        return result;
    }

    /**
     * 1 重连
     * 0 不重连
     */
    public static final int RECONNECT_NEVER = 0;
    public static final int RECONNECT_ALWAYS = 1;
    public static final int RECONNECT_USER = 2;

    /**
     * The checks run in order. No connected network gives NEVER, wifi gives ALWAYS, and 3G or 4G
     * gives ALWAYS. Everything else gives NEVER, including 2G (EDGE gives type 2), other networks
     * (type 4), and a connected but non-active network (type 0).
     */
    public static int isNeedReconnect() {
        //非法网络
        if (!isNetworkAvailable()) {
            {
                logger.info("no need for none valid network!");
                return RECONNECT_NEVER;
            }
        }

        //wifi重连
        if (isWiFi()) {
            logger.info("connection via wifi, do reconnect");
            return RECONNECT_ALWAYS;
        }

        //非wifi
        if (is4GNetwork() || is3GNetwork()) {
            logger.info("avnetwork audio connection via 3g/4g, do reconnect ");
            return RECONNECT_ALWAYS;
        }

        return RECONNECT_NEVER;
    }

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the active network is consulted here, and its isAvailable result is returned
            // rather than isConnected. A null context gives false.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
