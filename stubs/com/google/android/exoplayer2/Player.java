// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves here:
// a player.
package com.google.android.exoplayer2;

public interface Player {
    void setPlayWhenReady(boolean playWhenReady);

    void release();
}
