package com.lanmetra.thechurchapp.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import ia.q_2;
import ia.s1_2;

/**
 * Joins the media session to the player: the session shows the metadata source's metadata, the
 * playback state and the custom actions, and its commands go to the control dispatcher and the
 * custom action sources. It follows the player's events, so the session shows each change.
 */
public class MediaSessionWrapper implements s1_2.a_2 {
    public final MediaSessionCompat mediaSessionCompat;
    private MetadataSource metadataSource;
    private q_2 callback;
    private CustomActionSource[] customActionSources = {};
    private s1_2 player;

    public interface MetadataSource {
        MediaMetadataCompat getMediaMetadata(s1_2 player);
    }

    public interface CustomActionSource {
        PlaybackStateCompat.CustomAction getCustomAction(s1_2 player);

        void onCustomAction(s1_2 player, q_2 controlDispatcher, String action, Bundle extras);
    }

    public MediaSessionWrapper(MediaSessionCompat mediaSessionCompat) {
        this.mediaSessionCompat = mediaSessionCompat;
        mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() { callback.g(player, true); }

            @Override
            public void onPause() { callback.g(player, false); }

            @Override
            public void onSeekTo(long position) { callback.b(player, 0, position); }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                for (CustomActionSource source : customActionSources) {
                    if (action.equals(source.getCustomAction(player).getAction())) {
                        source.onCustomAction(player, callback, action, extras);
                    }
                }
            }
        });
    }

    public void setMetadataSource(MetadataSource metadataSource) { this.metadataSource = metadataSource; }

    public void setCallback(q_2 callback) { this.callback = callback; }

    public void setCustomActionSources(CustomActionSource... customActionSources) { this.customActionSources = customActionSources; }

    public void setPlayer(s1_2 player) {
        if (this.player != null) {
            this.player.b(this);
        }
        this.player = player;
        if (player != null) {
            player.B(this);
        }
        invalidate();
    }

    @Override
    public void M(boolean playWhenReady, int state) { invalidate(); }

    @Override
    public void e(ia.q1_2 parameters) { invalidate(); }

    @Override
    public void j(int reason) { invalidate(); }

    /**
     * Publishes the current metadata and playback state to the session.
     */
    public void invalidate() {
        if (player == null) {
            return;
        }
        mediaSessionCompat.setMetadata(metadataSource != null ? metadataSource.getMediaMetadata(player) : null);
        PlaybackController controller = PlaybackController.getInstance();
        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(controller.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        controller.getPosition(), controller.getPlaybackSpeed());
        for (CustomActionSource source : customActionSources) {
            state.addCustomAction(source.getCustomAction(player));
        }
        mediaSessionCompat.setPlaybackState(state.build());
    }
}
