// Stand-in for ExoPlayer's PlaybackParameters: the speed (pitch has no effect without decoding).
package com.google.android.exoplayer2;

public class PlaybackParameters {
    public final float speed;

    /**
     * The pitch is dropped here, while ExoPlayer keeps it as a field.
     */
    public PlaybackParameters(float speed, float pitch) { this.speed = speed; }
}
