/*
 * Reports a scan to each listener it is dispatched to. The controller argument is what listeners
 * receive; outer only binds the inner-class instance.
 */
package com.lanmetra.thechurchapp.media;

public class ScanCall extends PlaybackController.ListenerCall {
    private final PlaybackController controller;

    public ScanCall(PlaybackController outer, PlaybackController controller) {
        outer.super();
        this.controller = controller;
    }

    @Override
    public void dispatch(PlaybackController.PlaybackListener listener) {
        listener.onScan(controller);
    }
}
