// Stand-in for ExoPlayer's ControlDispatcher interface (obfuscated name kept).
package ia;

public interface q_2 {
    boolean g(s1_2 p, boolean playWhenReady);

    boolean b(s1_2 p, int window, long positionMs);
}
