package com.ralrotia.eggplant.warmup;

import com.ralrotia.commonutils.AppDirs;

/**
 * Start-up work done off the main thread ahead of the first screens: makes the app's folders on
 * external storage, which the splash screen and the caches then find ready.
 */
public class WarmUpTask implements Runnable {
    @Override
    public void run() {
        AppDirs.prepare(null);
    }
}
