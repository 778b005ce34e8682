// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves here:
// the RTMP extension's data source; android.media opens the stream itself.
package com.google.android.exoplayer2.ext.rtmp;

import com.google.android.exoplayer2.upstream.DataSource;

public final class RtmpDataSourceFactory implements DataSource.Factory {
}
