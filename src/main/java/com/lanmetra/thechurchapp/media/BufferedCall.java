/*
 * One listener notification of the buffered percentage, read from the controller when the call is
 * dispatched, not when it is built.
 */
package com.lanmetra.thechurchapp.media;

public class BufferedCall extends PlaybackController.ListenerCall {
    private final PlaybackController controller;

    public BufferedCall(PlaybackController outer, PlaybackController controller) {
        outer.super();
        this.controller = controller;
    }

    @Override
    public void dispatch(PlaybackController.PlaybackListener listener) {
        listener.onBufferedChanged(controller.getBufferedPercent());
    }
}
