/*
 * Maps each activity to the application instance named by its "appKey" intent extra and remembers
 * the answer for that activity until refresh. The map holds activities weakly, so entries for
 * collected activities disappear without explicit removal. Logger adds the attached activity's
 * class name to debug messages, and showError toasts on the current activity.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Which app instance an activity shows: the one named by its "appKey" extra.
 */
public class InstanceResolver {
    public static final Logger logger = new Logger();
    private static final Map<Activity, ApplicationInstance> resolved = new WeakHashMap<>();

    public static class Logger {
        private Activity activity;

        public void debug(String message) { Log.d("InstanceResolver", message + (activity != null ? " in " + activity.getLocalClassName() : "")); }

        public void attach(Activity activity) { this.activity = activity; }
    }

    public static ApplicationInstance getInstanceFor(Activity activity) {
        if (activity == null) {
            return null;
        }
        // A remembered instance is returned even if the extra has changed since.
        ApplicationInstance instance = resolved.get(activity);
        String appKey = activity.getIntent().getStringExtra("appKey");
        // getInstance is reached only after hasInstanceForKey reports the key. A null answer is
        // not stored, so the next call tries again.
        if (instance == null && appKey != null && ApplicationInstance.hasInstanceForKey(appKey)) {
            instance = ApplicationInstance.getInstance(appKey);
            resolved.put(activity, instance);
        }
        return instance;
    }

    /**
     * Drops what was resolved, after the registry changed.
     */
    public static void refresh() { resolved.clear(); }

    public static void showError(String message) {
        Activity activity = TheChurchApp.getCurrentActivity();
        // Falls back to the application context when no activity is current.
        Toast.makeText(activity != null ? activity : TheChurchApp.getAppContext(), message, Toast.LENGTH_LONG).show();
    }
}
