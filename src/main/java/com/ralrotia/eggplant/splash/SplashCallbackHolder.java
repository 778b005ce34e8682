/*
 * Static slot through which the guide screen reports that it has finished.
 */
package com.ralrotia.eggplant.splash;

public class SplashCallbackHolder {
    public static OnGuideFinishListener listener;
    public interface OnGuideFinishListener {
        void onGuideFinished();
    }
}
