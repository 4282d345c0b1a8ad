// Stand-in for ExoPlayer's DefaultControlDispatcher: hands each command to the player.
package com.google.android.exoplayer2;

public class DefaultControlDispatcher implements ControlDispatcher {
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) { player.setPlayWhenReady(playWhenReady); return true; }

    /**
     * The window index is ignored here, unlike ExoPlayer, which seeks within that window.
     */
    public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) { player.seekTo(positionMs); return true; }
}
