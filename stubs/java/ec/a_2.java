// Stand-in for ExoPlayer's AdaptiveTrackSelection (obfuscated name kept): only its factory type.
package ec;

public class a_2 {
    public static class b_2 {}
}
