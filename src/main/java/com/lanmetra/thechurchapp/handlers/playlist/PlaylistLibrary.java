package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.SharingData;

import java.io.File;

/**
 * The items the user has downloaded, kept in the playlist preferences under "library_" and their
 * identifier, and the sharing data of items.
 */
public class PlaylistLibrary {
    private static final String LIBRARY = "library_";

    /**
     * The library's copy of the item when it has one, else the item itself.
     */
    public static PlaylistItem getItem(PlaylistItem item) {
        if (item == null) {
            return null;
        }
        String json = TheChurchApp.getPlaylistPreferences().getString(LIBRARY + item.getIdentifier(), null);
        // The stored copy replaces the item as a whole; no fields are merged.
        return json != null ? new Gson().fromJson(json, PlaylistItem.class) : item;
    }

    /**
     * Downloads of older versions lie in the shared media folder, which needs a storage permission;
     * they move into the app's own files.
     */
    public static void checkAndMigrateMediaDownloads(Context context) {
        File old = new File(Environment.getExternalStorageDirectory(), "Android/data/lanmetra/media");
        File[] files = old.listFiles();
        // listFiles gives null when the old folder is missing or unreadable: nothing to move.
        if (files == null) {
            return;
        }
        File target = new File(context.getFilesDir(), "media");
        target.mkdirs();
        for (File file : files) {
            // renameTo returns false when it cannot move a file; such a file stays in the old
            // folder.
            file.renameTo(new File(target, file.getName()));
        }
    }

    public static void saveSharingData(String key, SharingData data) {
        if (data != null) {
            // Marks the caller's object. Null data is stored as JSON null and reads back null,
            // like an unsaved key.
            data.saved = true;
        }
        TheChurchApp.getPlaylistPreferences().edit().putString("sharing_" + key, new Gson().toJson(data)).apply();
    }

    public static SharingData getSavedSharingData(String key) {
        return new Gson().fromJson(TheChurchApp.getPlaylistPreferences().getString("sharing_" + key, null), SharingData.class);
    }

    public static String getSharingDataKey(PlaylistItem item) { return item.getIdentifier(); }
}
