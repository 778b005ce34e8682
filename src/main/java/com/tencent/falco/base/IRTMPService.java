package com.tencent.falco.base;

import android.widget.FrameLayout;

public interface IRTMPService extends IService {
    /**
     * Plays one live stream inside a container.
     */
    interface RTMPPlayer {
        void play(String rtmpUrl, FrameLayout container);

        void stop();
    }
}
