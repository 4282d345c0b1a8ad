// Stand-in for ExoPlayer's DefaultControlDispatcher (obfuscated name kept): hands each command to the player.
package ia;

public class r_2 implements q_2 {
    public boolean g(s1_2 p, boolean playWhenReady) { p.r(playWhenReady); return true; }

    public boolean b(s1_2 p, int window, long positionMs) { p.I(positionMs); return true; }
}
