package com.lanmetra.util.trigger;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.EnumMap;
import java.util.Map;

/**
 * Messages from the setup feed's triggers, each shown once when its target (a view or menu item
 * of the screen) is registered.
 */
public class TriggerManager {
    /**
     * One message and one target per key.
     */
    private final Map<TriggerKey, String> messages = new EnumMap<>(TriggerKey.class);
    private final Map<TriggerKey, Integer> targets = new EnumMap<>(TriggerKey.class);

    /**
     * Reads [{"key":"KEBABMENU","message":"..."}]; unknown keys are skipped.
     */
    public void parseTriggers(String json) {
        try {
            JSONArray triggers = new JSONArray(json);
            for (int i = 0; i < triggers.length(); i++) {
                try {
                    // An unknown key throws IllegalArgumentException and only that entry is
                    // skipped; a later entry with the same key replaces the message.
                    messages.put(TriggerKey.valueOf(triggers.getJSONObject(i).getString("key")), triggers.getJSONObject(i).getString("message"));
                } catch (IllegalArgumentException e) {
                    android.util.Log.w("TriggerManager", "Unknown trigger " + triggers.get(i));
                }
            }
        } catch (JSONException e) {
            android.util.Log.w("TriggerManager", "Triggers did not parse", e);
        }
    }

    /**
     * A later registration for the same key replaces the id.
     */
    public void registerTarget(TriggerKey key, int viewOrMenuId) { targets.put(key, viewOrMenuId); }

    /**
     * Shows, once, the message of each trigger whose target is registered.
     */
    public void dispatch(Activity activity) {
        if (activity == null) {
            return;
        }
        for (TriggerKey key : targets.keySet()) {
            // Removing the message shows it at most once; the target stays registered.
            String message = messages.remove(key);
            if (message != null) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
