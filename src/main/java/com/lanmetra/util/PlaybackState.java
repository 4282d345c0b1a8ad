/*
 * The player states passed to playback listeners and to the focus listener.
 */
package com.lanmetra.util;

public enum PlaybackState {
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Stopped,
    PlaybackCompleted,
    Error,
    Seeking,
    End,
    PlaybackLocationChanged
}
