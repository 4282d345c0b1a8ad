/*
 * Keeps responses by url in two maps that share the same Entry objects: entries holds every
 * response read or put, and unflushed holds those put since the last flush. get falls back to a
 * file named from the url's hash. flush writes only the bytes, so headers do not survive a
 * restart. All public methods are synchronized on the class.
 */
package cache;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Responses kept by url: in memory, and in the app's cache folder once flushed, so that a later
 * start can fall back on them offline.
 */
public class CacheManager {
    private static final Map<String, Entry> entries = new HashMap<>();
    private static final Map<String, Entry> unflushed = new HashMap<>();

    public static class Entry {
        public final byte[] data;
        public final Map<String, String> headers;

        Entry(byte[] data, Map<String, String> headers) {
            this.data = data;
            this.headers = headers;
        }
    }

    public static synchronized Entry get(String url) {
        Entry entry = entries.get(url);
        File file = file(url);
        // A file read back has no headers, so a disk hit returns an empty header map. An
        // unreadable file yields null, as if nothing were cached.
        if (entry == null && file.isFile()) {
            try {
                entry = new Entry(Files.readAllBytes(file.toPath()), new HashMap<>());
                entries.put(url, entry);
            } catch (Exception e) {
                return null;
            }
        }
        return entry;
    }

    public static synchronized void put(String url, byte[] data, Map<String, String> headers) {
        Entry entry = new Entry(data, headers);
        entries.put(url, entry);
        unflushed.put(url, entry);
    }

    /**
     * Writes the responses kept since the last flush to the cache folder.
     */
    public static synchronized void flush() {
        for (Map.Entry<String, Entry> entry : unflushed.entrySet()) {
            try {
                Files.write(file(entry.getKey()).toPath(), entry.getValue().data);
            } catch (Exception e) {
                android.util.Log.w("CacheManager", "Could not keep " + entry.getKey(), e);
            }
        }
        unflushed.clear();
    }

    private static File file(String url) {
        // For example, a url whose hashCode is 255 maps to response_ff, and negative hash codes
        // give eight hex digits.
        return new File(TheChurchApp.getAppContext().getCacheDir(), "response_" + Integer.toHexString(url.hashCode()));
    }
}
