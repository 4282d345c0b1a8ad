package com.lanmetra.thechurchapp.handlers.common;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * An app key waiting to be opened (from a notification or a link), kept in the preferences until
 * the main screen takes it.
 */
public class PendingNavigationStore {
    private static final String KEY = "pending_app_key";

    public static String peekAppKey() { return TheChurchApp.getPreferences().getString(KEY, null); }

    public static String consumeAppKey() {
        // Read before clearing, so the key comes back once and later calls get null.
        String appKey = peekAppKey();
        clearAll();
        return appKey;
    }

    public static void clearAll() { TheChurchApp.getPreferences().edit().remove(KEY).apply(); }
}
