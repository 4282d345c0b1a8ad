/*
 * Sends analytics events tagged with one playlist item's identifier and a playback position.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.Analytics;

import java.util.HashMap;

/**
 * Play tracking of one playlist item, reported through Analytics.
 */
public class PlayTrackingData {
    private final String itemId;

    /**
     * The identifier is read once here, so later changes to the item are not seen.
     */
    public PlayTrackingData(PlaylistItem item) { this.itemId = item.getIdentifier(); }

    /**
     * The int position widens to long.
     */
    public void trackPlayPosition(int positionMs) { trackEvent("play_position", positionMs); }

    public void trackEvent(String event, long positionMs) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("item", itemId);
        params.put("position", positionMs);
        Analytics.tracker.logEvent(event, params);
    }
}
