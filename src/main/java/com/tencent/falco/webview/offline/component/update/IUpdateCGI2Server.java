package com.tencent.falco.webview.offline.component.update;

import java.util.Map;

/**
 * Asks the server which packages have updates, given bid to local version.
 */
public interface IUpdateCGI2Server {
    void fetchUpdateInfo(Map<String, String> bizHverMap, String uin, int source, IUpdateInfoListener infoListener);
}
