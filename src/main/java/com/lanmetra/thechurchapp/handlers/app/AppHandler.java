package com.lanmetra.thechurchapp.handlers.app;

import android.util.Log;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;

import java.util.HashMap;

/**
 * An app as a whole: its key, the navigation items of its states, and what it offers.
 */
public class AppHandler {
    protected String appKey;
    public NavigationItemStates states;

    public String getTitle() { return null; }

    public String getPushTokenUrl() { return null; }

    public boolean isLaunchedFromNetworkApp() { return false; }

    public DisplayOptions getDisplayOptions() { return null; }

    /**
     * Reads an app states feed, {"states":{"LOADING":{navigation item}}}. A feed that does not parse
     * is logged and leaves the states as they were.
     */
    public void safeParseJson(String json) {
        try {
            // A fresh ApplicationStructure is used only for its Gson setup. That way each
            // navigationHandler in the states is made by NavigationHandler.CreateHandler.
            states = new ApplicationStructure().createGsonBuilder().create().fromJson(json, NavigationItemStates.class);
        } catch (Exception e) {
            // appKey may be null in this message.
            Log.e("AppHandler", "App states of " + appKey + " did not parse", e);
        }
    }

    public boolean shouldLogFeedLoadError() { return true; }

    public HashMap<String, Object> getParamsForLogEvent() {
        HashMap<String, Object> params = new HashMap<>();
        // The value is null when appKey was never set.
        params.put("app_key", appKey);
        return params;
    }
}
