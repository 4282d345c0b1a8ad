package com.lanmetra.thechurchapp.api;

import android.content.Context;

import com.lanmetra.util.ApplicationInstance;

/**
 * Loads an app instance by key. Without a key the default app key setting is used; a key is
 * optional exactly when that setting is present.
 */
public class AppApi {
    /**
     * Both are read once, at class load. defaultAppKey must be declared first, because
     * isKeyOptional reads it.
     */
    public static String defaultAppKey = ApiClient.getDefaultAppKey();
    public static boolean isKeyOptional = defaultAppKey != null;
    private static final AppApi instance = new AppApi();

    public static AppApi getInstance() { return instance; }

    public void loadApp(Context context, String appKey, AppLoadListener listener) {
        ApplicationInstance target = ApplicationInstance.getInstance(appKey != null ? appKey : defaultAppKey);
        // The target becomes current before loading starts, so code running during the load sees
        // it.
        ApplicationInstance.setCurrentInstance(target);
        target.load(context, listener);
    }
}
