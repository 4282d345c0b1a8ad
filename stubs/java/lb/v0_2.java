// Stand-in for ExoPlayer's TrackGroupArray (obfuscated name kept): always empty.
package lb;

public class v0_2 {}
