package com.tencent.falco.rtmp;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.d.a.b_2;
import com.google.android.exoplayer2.h.d_2;
import com.google.android.exoplayer2.j.a_2;
import com.google.android.exoplayer2.j.c_2;
import com.google.android.exoplayer2.j_2;
import com.google.android.exoplayer2.k.g;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tencent.falco.base.IRTMPService;

public class RTMPPlayerImpl implements IRTMPService.RTMPPlayer {

    af player;
    ViewGroup viewGroup;
    PlayerView playerView ;
    @Override
    public void play(String rtmpUrl, FrameLayout mPlayerContainer) {
        viewGroup = mPlayerContainer;
        // 1. Create a default TrackSelector
        g bandwidthMeter = new g();
        a_2.a_3 videoTrackSelectionFactory =
                new a_2.a_3(bandwidthMeter);
        c_2 trackSelector =
                new c_2(videoTrackSelectionFactory);

        // Produces Extractor instances for parsing the media data.
        b_2 extractorsFactory = new b_2();

        player = j_2.a(mPlayerContainer.getContext(), trackSelector);

        playerView = new PlayerView(mPlayerContainer.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1,-1);
        playerView.setLayoutParams(layoutParams);
        mPlayerContainer.addView(playerView);
        playerView.setPlayer(player);

// This is the MediaSource representing the media to be played.
        d_2 videoSource = new d_2.a_2(extractorsFactory).a(Uri.parse(rtmpUrl));
        player.a(videoSource);
        player.a(true);
    }

    @Override
    public void stop() {
        player.h();
        viewGroup.removeView(playerView);
    }
}
