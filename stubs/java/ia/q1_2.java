// Stand-in for ExoPlayer's PlaybackParameters (obfuscated name kept): the speed (pitch has no effect without decoding).
package ia;

public class q1_2 {
    final float s;

    public q1_2(float speed, float pitch) { s = speed; }
}
