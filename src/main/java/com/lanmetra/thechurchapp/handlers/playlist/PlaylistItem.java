package com.lanmetra.thechurchapp.handlers.playlist;

import com.google.gson.JsonElement;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.MatchUtil;
import com.lanmetra.util.SharingData;

import java.io.File;

/**
 * One playable item: its title, its audio and video media, and what is known of its playback.
 */
public class PlaylistItem {
    public String id;
    public String title;
    public String subtitle;
    public String image;
    public String color;
    public MediaSet media;
    public int lastPlayedPosition;
    public PlayTrackingData playTrackingData;
    public SharingData sharingData;
    public String downloadedFilePath;
    public JsonElement broadcast;
    public DownloadState downloadState = DownloadState.UNKNOWN;
    /**
     * Transient, so Gson leaves the choice out of saveState's JSON and a loaded item chooses
     * again.
     */
    private transient MediaSet.MediaItem activeMediaItem;

    public enum DownloadState {
        UNKNOWN,
        ONLINE_FILE
    }

    /**
     * Without an id the audio url stands in; with neither the identifier is null.
     */
    public String getIdentifier() { return id != null ? id : getAudioUrl(); }

    /**
     * A null other never matches; items without an id compare by audio url.
     */
    public boolean matches(PlaylistItem other) { return other != null && MatchUtil.matches(getIdentifier(), other.getIdentifier()); }

    private MediaSet.MediaItem getMediaItem(boolean video) {
        MediaSet.MediaItem found = null;
        if (media != null) {
            // While the set keeps its own choice the first entry of the kind wins; otherwise one
            // that is no HLS stream is taken when there is one.
            boolean ownChoice = media.preferenceDelegate == null || media.preferenceDelegate.prefers(media);
            for (MediaSet.MediaItem item : media) {
                // A later entry replaces only an M3U8 one, and only when the set has no choice of
                // its own. M3U8, MP4, MP4 gives the first MP4; all M3U8 gives the last.
                if ("video".equals(item.type) == video && (found == null || !ownChoice && found.format == MediaSet.MediaFormat.M3U8)) {
                    found = item;
                }
            }
        }
        return found;
    }

    /**
     * The entry of the player's mode, video or audio, chosen once until resetActiveMediaItem.
     */
    public MediaSet.MediaItem getActiveMediaItem() {
        // Cached, so a change of video mode shows only after resetActiveMediaItem.
        if (activeMediaItem == null) {
            activeMediaItem = getMediaItem(PlaybackController.getInstance().videoMode);
        }
        return activeMediaItem;
    }

    public void resetActiveMediaItem() { activeMediaItem = null; }

    public String getActiveMediaItemUrlString() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return item != null ? item.url : null;
    }

    public MediaSet.MediaFormat getActiveMediaItemFormat() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return item != null ? item.format : null;
    }

    public MediaSet.MediaItem getAudioMediaItem() { return getMediaItem(false); }

    public MediaSet.MediaItem getVideoMediaItem() { return getMediaItem(true); }

    public String getAudioUrl() {
        MediaSet.MediaItem item = getAudioMediaItem();
        return item != null ? item.url : null;
    }

    public String getAudioUrlString() { return getAudioUrl(); }

    /**
     * The downloaded file, played instead of the audio url.
     */
    public String getAudioSource() { return downloadedFilePath; }

    public String getAlbumArtSource() { return image; }

    public String getSubtitle() { return subtitle; }

    public String getActiveColorHex() { return color != null ? color : "#424242"; }

    /**
     * 0 when unknown: the player reports an unknown duration as a negative one.
     */
    public float getDurationMsec() {
        MediaSet.MediaItem item = getActiveMediaItem();
        // duration counts seconds: 12.5 gives 12500 milliseconds.
        return item != null && item.duration > 0 ? item.duration * 1000 : 0;
    }

    /**
     * Within the last 5 % of the item, or its last 10 seconds.
     */
    public boolean isNearEnd() {
        float duration = getDurationMsec();
        // The wider window wins: 600000 ms gives 570000, the last 30 seconds; 100000 ms gives
        // 90000. Under 10000 ms every position counts.
        return duration > 0 && lastPlayedPosition >= Math.min(duration * 0.95f, duration - 10000);
    }

    /**
     * A path whose file has gone counts as not downloaded.
     */
    public boolean isDownloadComplete() { return downloadedFilePath != null && new File(downloadedFilePath).isFile(); }

    public PlaylistItem getSavedState() {
        return PlaybackController.getInstance().getSavedItem(getIdentifier());
    }

    public void saveState() {
        // Keyed by identifier, so items sharing one overwrite each other's state.
        TheChurchApp.getPlaylistPreferences().edit()
                .putString(getIdentifier(), PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(this)).apply();
    }

    /**
     * There is no cast device SDK here: the item goes to the cast device by its url when the cast
     * helper starts playing it.
     */
    public void cast() { }

    public void clearOfflineData() {
        if (downloadedFilePath != null) {
            // The fields below reset whether or not the delete succeeds.
            new File(downloadedFilePath).delete();
        }
        downloadedFilePath = null;
        downloadState = DownloadState.ONLINE_FILE;
    }
}
