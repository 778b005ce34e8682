/*
 * Plain holder of one package's update reply: its bid, error code, version, full and diff zip urls
 * and sizes, and gray, expiry and notification flags.
 */
package com.tencent.falco.webview.offline.component.update;

import java.util.List;

/**
 * The server's answer for one package.
 */
public class UpdateInfo {
    public String bussinessId;
    public int errorCode;
    public int type;
    public int version;
    public boolean isGray;
    public String bsZipUrl;
    public String fullZipUrl;
    public int fullZipSize;
    public int bsZipSize;
    public boolean isBsDiff;
    public boolean isNotifyUpdate;
    public boolean isExpired;
    public List<String> expiredBidList;
}
