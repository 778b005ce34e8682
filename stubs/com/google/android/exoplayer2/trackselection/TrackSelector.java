// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves here:
// what chooses a player's tracks.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
