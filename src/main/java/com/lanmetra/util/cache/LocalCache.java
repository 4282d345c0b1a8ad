package com.lanmetra.util.cache;

import android.content.SharedPreferences;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;

/**
 * An app's offline files, described by the cache manifest of its setup feed. A manifest whose hash
 * differs from the one applied is kept as pending until it is downloaded.
 */
public class LocalCache {
    private final String appKey;
    private AppLoadListener delegate;

    public LocalCache(String appKey) { this.appKey = appKey; }

    public void setDelegate(AppLoadListener delegate) { this.delegate = delegate; }

    public void initializePendingManifest(String url, String hash) {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        // Nothing becomes pending when the hash equals the one applied; a missing url or hash
        // leaves any earlier pending manifest as it is.
        if (url == null || hash == null || hash.equals(preferences.getString("manifest_hash_" + appKey, null))) {
            return;
        }
        // Url and hash are written in one edit, so they stay paired.
        preferences.edit().putString("pending_manifest_url_" + appKey, url).putString("pending_manifest_hash_" + appKey, hash).apply();
    }
}
