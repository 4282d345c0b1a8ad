// Stand-in for ExoPlayer's DashMediaSource: its Factory makes a source of the Uri.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class DashMediaSource {
    public static class Factory {
        /**
         * The data source factory is ignored here, while ExoPlayer loads media through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {}

        public MediaSource createMediaSource(Uri uri) { return () -> uri; }
    }
}
