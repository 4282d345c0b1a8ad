/*
 * Tracks process-wide state in static fields that are set once onCreate has run: the application
 * itself, the activity last created or resumed, and a count of live activities. The count is kept
 * by the static onActivityCreate and onActivityDestroy calls, not by the lifecycle callbacks,
 * which only track the current activity. The preference and permission helpers go through the
 * stored application, so onCreate must have run first.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.common.NavigationTarget;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.InstanceResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the app context, the current activity, the preferences and the
 * navigations queued until the main screen can show them.
 */
public class TheChurchApp extends Application implements Application.ActivityLifecycleCallbacks {
    public static List<NavigationTarget> pendingNavigations = new ArrayList<>();
    public static boolean isDebugMode;
    private static TheChurchApp app;
    private static Activity currentActivity;
    private static int activityCount;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // True only when the installed app carries FLAG_DEBUGGABLE.
        isDebugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getAppContext() { return app; }

    public static Activity getCurrentActivity() { return currentActivity; }

    public static SharedPreferences getPreferences() { return app.getSharedPreferences("app", MODE_PRIVATE); }

    public static SharedPreferences getPlaylistPreferences() { return app.getSharedPreferences("playlists", MODE_PRIVATE); }

    public static void onActivityCreate() { activityCount++; }

    /**
     * When the last activity is gone the player is released, unless it is still in use.
     */
    public static void onActivityDestroy() {
        // The count never stays below zero: an extra destroy call resets it to 0 and releases the
        // player again.
        if (--activityCount <= 0) {
            activityCount = 0;
            PlaybackController.releasePlayer();
        }
    }

    public static void startTracking() { Analytics.tracker.start(); }

    public static void logStart() { InstanceResolver.logger.debug("App started with " + activityCount + " activities"); }

    public static boolean hasPermission(String permission) {
        return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(String permission) {
        if (currentActivity != null) {
            // The request code is always 1, and without a current activity the request is silently
            // dropped.
            currentActivity.requestPermissions(new String[] { permission }, 1);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { currentActivity = activity; }

    @Override
    public void onActivityStarted(Activity activity) { }

    /**
     * Resuming makes an activity current again after another one was on top.
     */
    @Override
    public void onActivityResumed(Activity activity) { currentActivity = activity; }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the current one, so destroying a background
        // activity keeps the resumed one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
