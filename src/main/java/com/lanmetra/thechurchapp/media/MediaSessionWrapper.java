/*
 * Keeps a support-library media session in step with an ExoPlayer player. setPlayer moves the
 * listener from the old player to the new one and publishes at once, and each later player event
 * publishes again through invalidate. Session commands are forwarded to the control dispatcher, so
 * setCallback must be called before the session receives play, pause or seek. A custom action goes
 * to every source that reports the same action string.
 */
package com.lanmetra.thechurchapp.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

/**
 * Joins the media session to the player: the session shows the metadata source's metadata, the
 * playback state and the custom actions, and its commands go to the control dispatcher and the
 * custom action sources. It follows the player's events, so the session shows each change.
 */
public class MediaSessionWrapper implements Player.EventListener {
    public final MediaSessionCompat mediaSessionCompat;
    private MetadataSource metadataSource;
    private ControlDispatcher callback;
    /**
     * Empty rather than null, so both loops over the sources work before any are set.
     */
    private CustomActionSource[] customActionSources = {};
    private Player player;

    public interface MetadataSource {
        MediaMetadataCompat getMediaMetadata(Player player);
    }

    public interface CustomActionSource {
        PlaybackStateCompat.CustomAction getCustomAction(Player player);

        void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras);
    }

    public MediaSessionWrapper(MediaSessionCompat mediaSessionCompat) {
        this.mediaSessionCompat = mediaSessionCompat;
        mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() { callback.dispatchSetPlayWhenReady(player, true); }

            @Override
            public void onPause() { callback.dispatchSetPlayWhenReady(player, false); }

            // Seeks within window 0 only, since the session gives no window index.
            @Override
            public void onSeekTo(long position) { callback.dispatchSeekTo(player, 0, position); }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                for (CustomActionSource source : customActionSources) {
                    // Every source whose action equals the command's action receives it, so
                    // sources that share an action string each run.
                    if (action.equals(source.getCustomAction(player).getAction())) {
                        source.onCustomAction(player, callback, action, extras);
                    }
                }
            }
        });
    }

    public void setMetadataSource(MetadataSource metadataSource) { this.metadataSource = metadataSource; }

    public void setCallback(ControlDispatcher callback) { this.callback = callback; }

    public void setCustomActionSources(CustomActionSource... customActionSources) { this.customActionSources = customActionSources; }

    public void setPlayer(Player player) {
        // Removing the listener first keeps the old player's events from publishing state after
        // the switch.
        if (this.player != null) {
            this.player.removeListener(this);
        }
        this.player = player;
        if (player != null) {
            player.addListener(this);
        }
        // Publishes right away instead of waiting for the new player's first event.
        invalidate();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { invalidate(); }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { invalidate(); }

    @Override
    public void onPositionDiscontinuity(int reason) { invalidate(); }

    /**
     * Publishes the current metadata and playback state to the session.
     */
    public void invalidate() {
        // With no player, the session keeps whatever it showed last.
        if (player == null) {
            return;
        }
        // Without a metadata source, the session's metadata is cleared to null.
        mediaSessionCompat.setMetadata(metadataSource != null ? metadataSource.getMediaMetadata(player) : null);
        PlaybackController controller = PlaybackController.getInstance();
        // State, position and speed come from the playback controller rather than the player
        // passed in. Position together with speed lets system controls advance the shown time
        // between updates.
        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(controller.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        controller.getPosition(), controller.getPlaybackSpeed());
        // Each source is asked for its action again on every publish, so labels and icons can
        // change with the player's state.
        for (CustomActionSource source : customActionSources) {
            state.addCustomAction(source.getCustomAction(player));
        }
        mediaSessionCompat.setPlaybackState(state.build());
    }
}
