// Stand-in for ExoPlayer's SsMediaSource (real name, obfuscated members): its Factory makes a source of the Uri.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

public class SsMediaSource {
    public static class Factory {
        public Factory(gc.j_2.a_2 f) {}

        public lb.u_2 b(Uri u) { return () -> u; }
    }
}
