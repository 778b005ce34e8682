// Stand-in for the Halley downloader SDK (com.tencent.halley), which no registry serves:
// what the downloader is started with.
package com.tencent.halley;

import android.content.Context;

public class HalleyInitParam {
    private final Context context;
    private final String channel;

    public HalleyInitParam(Context context, String channel) {
        this.context = context.getApplicationContext();
        this.channel = channel;
    }
}
