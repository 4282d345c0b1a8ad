// Stand-in for ExoPlayer's TrackGroupArray: always empty.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {}
