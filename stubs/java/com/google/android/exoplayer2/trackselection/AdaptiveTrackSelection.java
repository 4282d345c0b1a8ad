// Stand-in for ExoPlayer's AdaptiveTrackSelection: only its factory type.
package com.google.android.exoplayer2.trackselection;

public class AdaptiveTrackSelection {
    public static class Factory {}
}
