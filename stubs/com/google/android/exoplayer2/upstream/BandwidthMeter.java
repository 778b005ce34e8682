// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves here:
// what measures the bandwidth.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    long getBitrateEstimate();
}
