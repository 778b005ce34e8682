// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves here:
// a choice of tracks.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
