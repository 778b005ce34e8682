/*
 * Callback receiving the server's update answers, one entry per package.
 */
package com.tencent.falco.webview.offline.component.update;

import java.util.List;

public interface IUpdateInfoListener {
    void onComplete(List<UpdateInfo> updateInfos);
}
