package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one kind of content, given by its type and its configuration from the structure feed:
 * "list" shows the titles of its items, "react" is a React Native screen.
 */
public class NavigationHandler implements NavigationTarget {
    protected final String type;
    protected final JsonObject config;
    private final Bundle extras = new Bundle();
    private HandlerFragment fragment;

    protected NavigationHandler(String type, JsonObject config) {
        this.type = type;
        // config is never null, so the lookups below need no null check.
        this.config = config != null ? config : new JsonObject();
    }

    /**
     * Every type gives a plain NavigationHandler, and a null type is allowed.
     */
    public static NavigationHandler CreateHandler(String type, JsonObject config) {
        return new NavigationHandler(type, config);
    }

    /**
     * Opens the handler on top of the given activity, or shows the error string when it cannot.
     */
    public static void navigateOrShowError(NavigationHandler handler, Context context, int errorStrRes, int toastLength) {
        // A null handler also shows the error.
        if (handler == null || !handler.navigate(context)) {
            Toast.makeText(context, errorStrRes, toastLength).show();
        }
    }

    /**
     * Adds a new fragment of this handler over the activity's content, on the back stack. False
     * when the context is no FragmentActivity or the type has no fragment.
     */
    public boolean navigate(Context context) {
        // A new fragment is made on every call, apart from the one getFragment caches.
        HandlerFragment newFragment = createFragment();
        if (!(context instanceof FragmentActivity) || newFragment == null) {
            return false;
        }
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, newFragment).addToBackStack(type).commit();
        return true;
    }

    protected HandlerFragment createFragment() {
        // Only "list" and "react" have a fragment. Any other type, or null, gives none, and
        // navigate returns false.
        HandlerFragment newFragment = "list".equals(type) ? new HandlerFragment()
                : "react".equals(type) ? new ReactNativeHandlerFragment() : null;
        if (newFragment != null) {
            newFragment.handler = this;
            // The extras are copied when the fragment is made, so a later setExtra does not reach
            // it.
            newFragment.setArguments(new Bundle(extras));
        }
        return newFragment;
    }

    public HandlerFragment getFragment() {
        // The cached fragment is kept until resetFragment. The next getFragment then builds a new
        // one.
        if (fragment == null) {
            fragment = createFragment();
        }
        return fragment;
    }

    public void resetFragment() { fragment = null; }

    public void setExtra(String key, String value) { extras.putString(key, value); }

    public TopBarStyle getTopBarStyle() {
        try {
            // A missing, non-string or unknown topBarStyle gives null.
            return TopBarStyle.valueOf(config.get("topBarStyle").getAsString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The content is drawn by React Native, so the click goes to it as an event.
     */
    public boolean onActionItemClicked(int itemId) {
        Map<String, Object> params = new HashMap<>();
        params.put("itemId", itemId);
        params.put("type", type);
        ReactPlatformBridge.Companion.sendEvent(TheChurchApp.getAppContext(), "actionItemClicked", params);
        // The click always counts as handled, since React Native receives it.
        return true;
    }

    public List<String> getItemTitles() {
        List<String> titles = new ArrayList<>();
        if (config.has("items")) {
            for (JsonElement item : config.getAsJsonArray("items")) {
                // Every item needs a title, or this throws.
                titles.add(item.getAsJsonObject().get("title").getAsString());
            }
        }
        return titles;
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf lets two null types compare equal.
        return other instanceof NavigationHandler && other.getClass() == getClass()
                && String.valueOf(type).equals(String.valueOf(((NavigationHandler) other).type))
                && config.equals(((NavigationHandler) other).config);
    }

    @Override
    public int hashCode() { return config.hashCode(); }
}
