// Stand-in for ExoPlayer's Player interface and its event listener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    Timeline getCurrentTimeline();

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        default void onPlayerError(ExoPlaybackException error) {}

        default void onLoadingChanged(boolean isLoading) {}

        default void onPositionDiscontinuity(int reason) {}
    }
}
