package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

/**
 * Media bundled with the app, named by a path inside its assets.
 */
public class AssetUtil {
    private static final String ASSET_URL = "file:///android_asset/";

    public static AssetFileDescriptor openDescriptor(Context context, String path) {
        try {
            // The prefix is stripped because AssetManager takes a relative path. A missing or
            // compressed asset throws, and the method returns null.
            return context.getAssets().openFd(path.startsWith(ASSET_URL) ? path.substring(ASSET_URL.length()) : path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds the prefix only when it is absent, so both spellings give the same Uri.
     */
    public static Uri resolveUri(String path) { return Uri.parse(path.startsWith(ASSET_URL) ? path : ASSET_URL + path); }
}
