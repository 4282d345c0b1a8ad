/*
 * Holds one position update (playlist item, position and duration) fixed at construction and hands
 * it to each listener passed to dispatch through onPositionChanged. Since ListenerCall is an inner
 * class of PlaybackController, outer.super() binds this call to the controller instance that will
 * dispatch it.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

public class PositionCall extends PlaybackController.ListenerCall {
    private final PlaylistItem item;
    private final int position;
    private final int duration;

    public PositionCall(PlaybackController outer, PlaylistItem item, int position, int duration) {
        outer.super();
        this.item = item;
        this.position = position;
        this.duration = duration;
    }

    @Override
    public void dispatch(PlaybackController.PlaybackListener listener) {
        listener.onPositionChanged(item, position, duration);
    }
}
