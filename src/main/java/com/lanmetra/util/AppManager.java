/*
 * Keeps one app-wide stack of application instances and the guest token, and sends the HTTP
 * requests they need. Stack owns a single Registry and stores the guest token in the app's shared
 * preferences. requestGuestToken sends a POST through Request and calls the SetupTask whatever the
 * outcome. Registry is an ordered list: index 0 is the root and home, and the last entry is
 * current. Pushes append, pops trim from the end, and saveStack and restoreSaved swap in a
 * snapshot. Request runs each call on a new thread, can read and write CacheManager by url, and
 * posts every outcome to the main looper.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanmetra.thechurchapp.SubAppMainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cache.CacheManager;
import http.HttpHeader;
import http.HttpRequest;
import http.ResponseCallback;

/**
 * The app stack (the guest token and the registry of app instances) and the HTTP requests the
 * instances make.
 */
public class AppManager {
    /**
     * A static final field, so every caller shares this registry and guest token.
     */
    public static final Stack stack = new Stack();

    public static Request newRequest(ResponseCallback callback) { return new Request(callback); }

    public static class Stack {
        private final Registry registry = new Registry();

        public Registry getRegistry() { return registry; }

        /**
         * Returns null before any token is stored and after setGuestToken(null) has removed it.
         */
        public String getGuestToken() { return TheChurchApp.getPreferences().getString("guest_token", null); }

        /**
         * apply() updates the in-memory preferences at once and writes to disk later, so
         * getGuestToken sees the new value immediately.
         */
        public void setGuestToken(String token) { TheChurchApp.getPreferences().edit().putString("guest_token", token).apply(); }

        /**
         * Asks the API server for a guest token, keeps it, then runs the task, also when no token
         * came.
         */
        public void requestGuestToken(Context context, SetupTask task) {
            HttpRequest request = new HttpRequest();
            request.method = "POST";
            // The body is null, so Request sends no content and no JSON Content-Type with this
            // POST.
            newRequest(new ResponseCallback() {
                @Override
                public void onResponse(byte[] data, int status, Map<String, String> headers, boolean isStale, boolean fromCache) {
                    try {
                        // Expects an object like {"token":"..."}. Request also delivers error
                        // statuses through onResponse, so an error body without a token field
                        // throws here. So do a null body and invalid JSON.
                        setGuestToken(new JSONObject(new String(data)).getString("token"));
                    } catch (Exception e) {
                        // Clears any earlier token, so a failed exchange never leaves an old token
                        // in place.
                        setGuestToken(null);
                    }
                    // Runs on the main thread, because Request posts its callbacks there. Setup
                    // continues whether or not a token was stored.
                    task.run();
                }

                @Override
                public void onFailure(Exception e) { task.run(); }
            }).send(ApiClient.getInstance().getBaseUrl() + "guest_token", null, request);
        }
    }

    /**
     * The app instances as a stack: the bottom one is the root and home, the top one is current.
     */
    public static class Registry {
        /**
         * Not final, because restoreSaved replaces the whole list with the snapshot.
         */
        private List<ApplicationInstance> instances = new ArrayList<>();
        /**
         * Null unless saveStack was called and neither removeSaved nor restoreSaved has consumed
         * the snapshot since.
         */
        private List<ApplicationInstance> saved;

        /**
         * The instance for the key; a new one is registered on top when there is none.
         */
        public ApplicationInstance getByKey(String appKey) {
            // Matching ignores case, so "Home" and "home" share one instance. The search starts
            // from the bottom of the stack.
            for (ApplicationInstance instance : instances) {
                if (instance.getAppKey().equalsIgnoreCase(appKey)) {
                    return instance;
                }
            }
            ApplicationInstance instance = new ApplicationInstance(appKey);
            // Appending makes the new instance current, so looking up an unknown key also changes
            // what getCurrent returns.
            instances.add(instance);
            return instance;
        }

        /**
         * The bottom entry, or null on an empty registry. pop can remove it like any other entry.
         */
        public ApplicationInstance getRoot() { return instances.isEmpty() ? null : instances.get(0); }

        public ApplicationInstance getHome() { return getRoot(); }

        public ApplicationInstance getCurrent() { return instances.isEmpty() ? null : instances.get(instances.size() - 1); }

        /**
         * The entry just below the current one. It is null with fewer than two entries, for
         * example with only the root registered.
         */
        public ApplicationInstance getPrev() { return instances.size() < 2 ? null : instances.get(instances.size() - 2); }

        /**
         * The nearest instance from the top that has search, else the root.
         */
        public ApplicationInstance getSearchProvider() { return provider(false); }

        /**
         * Uses the same top-down walk as search, but tests isChatEnabled.
         */
        public ApplicationInstance getChatProvider() { return provider(true); }

        /**
         * Walks from the top down, so the most recently pushed capable instance wins. For the
         * stack [root, A(search), B], search gives A. With no match it falls back to the root even
         * when the root lacks the feature, and it returns null on an empty stack.
         */
        private ApplicationInstance provider(boolean chat) {
            for (int i = instances.size() - 1; i >= 0; i--) {
                if (chat ? instances.get(i).isChatEnabled() : instances.get(i).isSearchEnabled()) {
                    return instances.get(i);
                }
            }
            return getRoot();
        }

        public int getCount() { return instances.size(); }

        /**
         * Uses the same case-insensitive match as getByKey, but never registers a new instance.
         */
        public boolean hasKey(String appKey) {
            for (ApplicationInstance instance : instances) {
                if (instance.getAppKey().equalsIgnoreCase(appKey)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Removes the instances above the target.
         */
        public void popTo(ApplicationInstance target) {
            // indexOf compares with equals. A target that is not registered leaves the stack
            // unchanged.
            int index = instances.indexOf(target);
            if (index >= 0) {
                // Clearing the subList view removes those entries from the backing list. For
                // example, with 4 entries and the target at index 1, entries 2 and 3 go.
                instances.subList(index + 1, instances.size()).clear();
            }
        }

        /**
         * Removes and returns the current entry, or returns null when empty.
         */
        public ApplicationInstance pop() { return instances.isEmpty() ? null : instances.remove(instances.size() - 1); }

        /**
         * A registered target becomes current by popping what lies above it; another is pushed.
         */
        public void setCurrent(ApplicationInstance target) {
            // In both branches the target ends up on top: a registered one by discarding
            // everything above it, a new one by appending.
            if (instances.contains(target)) {
                popTo(target);
            } else {
                instances.add(target);
            }
        }

        /**
         * Copies the list, so later pushes and pops leave the snapshot alone. The instances inside
         * are shared, not copied.
         */
        public void saveStack() { saved = new ArrayList<>(instances); }

        /**
         * After this, restoreSaved does nothing until the next saveStack.
         */
        public void removeSaved() { saved = null; }

        /**
         * Goes back to the saved stack, and closes a sub-app screen that was loading.
         */
        public void restoreSaved() {
            // Without a snapshot nothing changes, and the foreground activity stays open.
            if (saved == null) {
                return;
            }
            // The snapshot list itself becomes the live stack, and clearing saved means it can be
            // restored at most once.
            instances = saved;
            saved = null;
            Activity activity = TheChurchApp.getCurrentActivity();
            // Only a SubAppMainActivity in the foreground is finished; any other activity stays.
            if (activity instanceof SubAppMainActivity) {
                activity.finish();
            }
        }
    }

    /**
     * One HTTP request on a background thread; the answer comes on the main thread. With
     * request.cache the answer is kept by url, served instead of the network unless forceRefresh,
     * and served as stale when the network fails.
     */
    public static class Request {
        /**
         * Each send leads to one call on this callback: either onResponse or onFailure.
         */
        private final ResponseCallback callback;

        Request(ResponseCallback callback) { this.callback = callback; }

        public void send(String url, String body, HttpRequest request) {
            // All callbacks are posted to the main looper, so they run on the UI thread whichever
            // thread called send.
            Handler main = new Handler(Looper.getMainLooper());
            // The cache is consulted only when request.cache is set and the url is not null. The
            // entry found here is also the fallback if the network fails.
            CacheManager.Entry cached = request.cache && url != null ? CacheManager.get(url) : null;
            // A hit answers without the network. With forceRefresh the request still goes out, but
            // the hit is kept as the fallback.
            if (cached != null && !request.forceRefresh) {
                // Cached answers are reported as status 200, not stale, with fromCache true.
                main.post(() -> callback.onResponse(cached.data, 200, cached.headers, false, true));
                return;
            }
            // Each request gets a new thread, so no network I/O runs on the main thread.
            new Thread(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(request.method);
                    for (HttpHeader header : request.headers) {
                        connection.setRequestProperty(header.name, header.value);
                    }
                    // Only a non-null body enables output and the JSON content type. getBytes()
                    // encodes with the platform's default charset.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes());
                        }
                    }
                    // getResponseCode sends the request and reads the status. For 400 and above
                    // the body is on the error stream, which can be null.
                    int status = connection.getResponseCode();
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    // data stays null when no stream is available, for example an error with no
                    // body.
                    byte[] data = in != null ? read(in) : null;
                    Map<String, String> headers = new HashMap<>();
                    // Only the first value of each header is kept. The status line appears with a
                    // null key and is skipped.
                    for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                        if (field.getKey() != null) {
                            headers.put(field.getKey(), field.getValue().get(0));
                        }
                    }
                    // Only 2xx and 3xx answers with a body are stored, so an error response never
                    // overwrites a good cached copy.
                    if (request.cache && !HttpStatusUtil.isError(status) && data != null) {
                        CacheManager.put(url, data, headers);
                    }
                    // Error statuses arrive here too, so callers must check status themselves.
                    main.post(() -> callback.onResponse(data, status, headers, false, false));
                } catch (Exception e) {
                    // Any exception, such as a malformed url or a dropped connection, returns the
                    // earlier cached entry marked stale if there was one. Otherwise it calls
                    // onFailure.
                    main.post(() -> {
                        if (cached != null) {
                            callback.onResponse(cached.data, 200, cached.headers, true, true);
                        } else {
                            callback.onFailure(e);
                        }
                    });
                }
            }).start();
        }

        /**
         * Reads the stream in 8192-byte chunks and closes it through try-with-resources, even when
         * reading throws.
         */
        private static byte[] read(InputStream in) throws java.io.IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }
    }
}
