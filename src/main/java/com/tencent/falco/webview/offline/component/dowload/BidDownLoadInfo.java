package com.tencent.falco.webview.offline.component.dowload;

/**
 * One package download: its bid, zip url, update type, and whether it was unzipped.
 */
public class BidDownLoadInfo {
    public String bid;
    public String url;
    public int type;
    public boolean isUnzip;
}
