package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.api.PreferenceDelegate;

import java.util.ArrayList;

/**
 * The media entries of one playlist item: audio and video, each with its url, format and duration.
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem> {
    /**
     * Asked whether the set may keep its own first choice; otherwise a castable entry is chosen.
     */
    public transient PreferenceDelegate preferenceDelegate;

    public static class MediaItem {
        public String url;
        public String type;
        public MediaFormat format;
        /**
         * In seconds.
         */
        public float duration;
        /**
         * False when the feed does not give it.
         */
        public boolean downloadable;

        public boolean isDownloadable() { return downloadable; }
    }

    /**
     * Gson reads a format name not listed here as null.
     */
    public enum MediaFormat {
        M3U8
    }
}
