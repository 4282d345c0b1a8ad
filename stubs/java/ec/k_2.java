// Stand-in for ExoPlayer's TrackSelectionArray (obfuscated name kept): always empty.
package ec;

public class k_2 {}
