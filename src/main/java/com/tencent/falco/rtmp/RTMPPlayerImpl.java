/*
 * Plays an RTMP stream inside a caller-supplied FrameLayout using ExoPlayer. play builds the
 * player, attaches a full-size PlayerView to the container and starts loading the URL. stop
 * releases that player and detaches the view. The three fields carry state from play to stop, so
 * stop has to be called after play.
 */
package com.tencent.falco.rtmp;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tencent.falco.base.IRTMPService;

public class RTMPPlayerImpl implements IRTMPService.RTMPPlayer {

    SimpleExoPlayer player;
    ViewGroup viewGroup;
    PlayerView playerView ;
    @Override
    public void play(String rtmpUrl, FrameLayout mPlayerContainer) {
        // Kept so stop can remove the view from the same container it was added to.
        viewGroup = mPlayerContainer;
        // 1. Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The bandwidth meter feeds adaptive track selection, which lets the player choose among
        // video tracks by measured throughput.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // Produces Extractor instances for parsing the media data.
        RtmpDataSourceFactory extractorsFactory = new RtmpDataSourceFactory();

        player = ExoPlayerFactory.newSimpleInstance(mPlayerContainer.getContext(), trackSelector);

        // The view is sized MATCH_PARENT on both axes so it fills the container, then bound to the
        // player so video renders in it.
        playerView = new PlayerView(mPlayerContainer.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(layoutParams);
        mPlayerContainer.addView(playerView);
        playerView.setPlayer(player);

// This is the MediaSource representing the media to be played.
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(extractorsFactory).createMediaSource(Uri.parse(rtmpUrl));
        player.prepare(videoSource);
        // Playback begins by itself once the prepared source has enough data, with no separate
        // start call.
        player.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        // A released player cannot be reused, so each later play builds a fresh one.
        player.release();
        viewGroup.removeView(playerView);
    }
}
