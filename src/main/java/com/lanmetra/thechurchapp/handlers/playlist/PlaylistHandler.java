/*
 * Lists the titles of the playlist the player holds, read again from the playback controller on
 * each call, so the list follows whatever playlist is loaded.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.PlaybackController;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the items of the playlist loaded in the player.
 */
public class PlaylistHandler extends NavigationHandler {
    private PlaylistHandler() { super("list", null); }

    public static PlaylistHandler createHandlerForLoadedPlaylist() { return new PlaylistHandler(); }

    @Override
    public List<String> getItemTitles() {
        List<String> titles = new ArrayList<>();
        // Each entry is cast to PlaylistItem; an entry of another type throws.
        for (Object item : PlaybackController.getInstance().getPlaylist()) {
            titles.add(((PlaylistItem) item).title);
        }
        return titles;
    }
}
