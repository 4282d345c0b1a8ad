/*
 * Holds Gson type adapter factories, each of which acts only on a Gson built with it.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

import java.io.IOException;

/**
 * Gson adapters shared by the handlers.
 */
public class CommonTypeAdapters {
    /**
     * Reads a PlaylistItem with the download state of an item that has none as UNKNOWN.
     */
    public static final TypeAdapterFactory playlistItemAdapter = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson try the next factory for every type except PlaylistItem.
            if (type.getRawType() != PlaylistItem.class) {
                return null;
            }
            // The delegate skips this factory, so reading through it does not recurse back here.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException { delegate.write(out, value); }

                @Override
                public T read(JsonReader in) throws IOException {
                    PlaylistItem item = (PlaylistItem) delegate.read(in);
                    // A JSON null gives a null item, which is returned as is, and a download state
                    // given in the feed is kept.
                    if (item != null && item.downloadState == null) {
                        item.downloadState = PlaylistItem.DownloadState.UNKNOWN;
                    }
                    // The cast back to T holds because the raw type was checked to be
                    // PlaylistItem.
                    return (T) item;
                }
            };
        }
    };
}
