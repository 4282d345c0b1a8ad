/*
 * Reports a finished seek to each listener it is dispatched to. The controller argument is what
 * listeners receive; outer only binds the inner-class instance.
 */
package com.lanmetra.thechurchapp.media;

public class SeekCompleteCall extends PlaybackController.ListenerCall {
    private final PlaybackController controller;

    public SeekCompleteCall(PlaybackController outer, PlaybackController controller) {
        outer.super();
        this.controller = controller;
    }

    @Override
    public void dispatch(PlaybackController.PlaybackListener listener) {
        listener.onSeekComplete(controller);
    }
}
