// Stand-in for ExoPlayer's Timeline: only whether it is empty.
package com.google.android.exoplayer2;

public interface Timeline {
    boolean isEmpty();
}
