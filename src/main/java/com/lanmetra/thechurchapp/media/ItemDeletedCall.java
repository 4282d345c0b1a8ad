/*
 * One listener notification that a local audio item was deleted. It passes the item and controller
 * given at construction to each listener it is dispatched to.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

public class ItemDeletedCall extends PlaybackController.ListenerCall {
    private final PlaylistItem item;
    private final PlaybackController controller;

    public ItemDeletedCall(PlaybackController outer, PlaylistItem item, PlaybackController controller) {
        outer.super();
        this.item = item;
        this.controller = controller;
    }

    @Override
    public void dispatch(PlaybackController.PlaybackListener listener) {
        listener.onLocalAudioItemDeleted(item, controller);
    }
}
