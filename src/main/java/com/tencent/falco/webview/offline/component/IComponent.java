package com.tencent.falco.webview.offline.component;

import android.content.Context;

/**
 * One step of the offline-package work (update check, download, url transfer).
 */
public interface IComponent {
    void onCreate(Context context);

    void onDestroy();
}
