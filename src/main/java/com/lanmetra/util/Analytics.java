package com.lanmetra.util;

import android.util.Log;

import java.util.HashMap;

/**
 * The app's analytics. No analytics service is part of this app: events go to the log.
 */
public class Analytics {
    /**
     * One shared tracker for the whole app.
     */
    public static final Tracker tracker = new Tracker();

    public static class Tracker {
        private boolean started;

        public void start() {
            started = true;
            Log.i("Analytics", "tracking started");
        }

        public void logEvent(String event, HashMap<String, Object> params) {
            // Events sent before start are still logged, marked as early.
            Log.i("Analytics", event + " " + params + (started ? "" : " (before start)"));
        }
    }
}
