/*
 * Holds one PlaybackState, fixed at construction, and passes that same state to every listener
 * that dispatch is called with, through onPlayerStateChanged.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.util.PlaybackState;

public class StateCall extends PlaybackController.ListenerCall {
    private final PlaybackState state;

    public StateCall(PlaybackController outer, PlaybackState state) {
        outer.super();
        this.state = state;
    }

    @Override
    public void dispatch(PlaybackController.PlaybackListener listener) {
        listener.onPlayerStateChanged(state);
    }
}
