// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves here:
// the default bandwidth meter; nothing is measured (android.media plays), so there is no estimate.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {
    public static final long NO_ESTIMATE = Long.MIN_VALUE;

    @Override
    public long getBitrateEstimate() {
        return NO_ESTIMATE;
    }
}
