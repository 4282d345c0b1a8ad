/*
 * Fetches a bitmap from an absolute file path or a url on a new thread and reports back on the
 * main thread. Every decoded bitmap is kept in a static map keyed by url. The callbacks receive a
 * null ImageView, so the caller's list is the only route to the bitmap.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a bitmap from a url or a file in the background and hands it over on the main thread.
 */
public class ImageLoader {
    /**
     * Guarded by its own monitor, because reads run on the caller's thread and writes on the main
     * thread.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();

    public interface Callback {
        void onFailed(ImageView imageView);

        void onLoaded(ImageView imageView, boolean fromCache);
    }

    /**
     * Puts the bitmap into out before onLoaded. With useCache, a bitmap loaded before is reused.
     */
    public static void load(ArrayList out, String url, boolean useCache, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Bitmap cached;
        synchronized (cache) {
            // Without useCache the lookup is skipped, but a fresh load still stores its result in
            // the map below.
            cached = useCache ? cache.get(url) : null;
        }
        if (cached != null) {
            out.add(cached);
            // Even a cache hit is reported through a post, so onLoaded never runs inside load
            // itself.
            main.post(() -> callback.onLoaded(null, true));
            return;
        }
        new Thread(() -> {
            Bitmap bitmap = null;
            // A leading slash means a local file; anything else is opened as a URL. decodeStream
            // returns null for data it cannot decode, which counts as a failure.
            try (InputStream in = url.startsWith("/") ? new FileInputStream(url) : new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                bitmap = null;
            }
            Bitmap loaded = bitmap;
            main.post(() -> {
                if (loaded == null) {
                    callback.onFailed(null);
                    return;
                }
                synchronized (cache) {
                    cache.put(url, loaded);
                }
                // The bitmap is added on the main thread just before onLoaded, so the callback can
                // read it from the list.
                out.add(loaded);
                callback.onLoaded(null, false);
            });
        }).start();
    }
}
