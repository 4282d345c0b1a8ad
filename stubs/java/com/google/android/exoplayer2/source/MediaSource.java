// Stand-in for ExoPlayer's MediaSource: a source is only its Uri; every factory returns () -> uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri uri();
}
