// Stand-in for ExoPlayer's Timeline (obfuscated name kept): only whether it is empty.
package ia;

public interface g2_2 {
    boolean q();
}
