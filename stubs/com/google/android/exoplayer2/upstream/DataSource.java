// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves here:
// where media bytes come from.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
