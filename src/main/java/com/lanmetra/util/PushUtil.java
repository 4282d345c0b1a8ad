/*
 * Registers this device with an app by POSTing a JSON body with the device token and the app key,
 * and records success per app key in the preferences. The token is a random UUID made on first use
 * and reused for every app. shouldRegister reads the success flag, so registration repeats until a
 * request succeeds.
 */
package com.lanmetra.util;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

import http.HttpRequest;
import http.ResponseCallback;

/**
 * Registers this device's push token with an app's push token url, once per app.
 */
public class PushUtil {
    public static boolean shouldRegister(ApplicationInstance instance) {
        // An instance with no push token url never registers. The flag is keyed by app key, so
        // each app registers separately.
        return instance.getPushTokenUrl() != null && !TheChurchApp.getPreferences().getBoolean("push_registered_" + instance.getAppKey(), false);
    }

    public static void register(ApplicationInstance instance) { send(instance, instance.getPushTokenUrl()); }

    /**
     * An app that is not the default one registers with the API server's own push token url.
     */
    public static void registerNonDefault(ApplicationInstance instance) { send(instance, ApiClient.getInstance().getBaseUrl() + "push_tokens"); }

    private static void send(ApplicationInstance instance, String url) {
        HttpRequest request = new HttpRequest();
        request.method = "POST";
        // JSONObject.quote escapes and quotes both values, so the body stays valid JSON even when
        // a key contains quotes or backslashes.
        String body = String.format("{\"token\":%s,\"app_key\":%s}", JSONObject.quote(token()), JSONObject.quote(instance.getAppKey()));
        AppManager.newRequest(new ResponseCallback() {
            @Override
            public void onResponse(byte[] data, int status, Map<String, String> headers, boolean isStale, boolean fromCache) {
                // Only a 2xx or 3xx status sets the flag. Errors and failures leave it unset, so
                // shouldRegister stays true.
                if (!HttpStatusUtil.isError(status)) {
                    TheChurchApp.getPreferences().edit().putBoolean("push_registered_" + instance.getAppKey(), true).apply();
                }
            }

            @Override
            public void onFailure(Exception e) { }
        }).send(url, body, request);
    }

    /**
     * Generated once and stored, so later launches and every app send the same token.
     */
    private static String token() {
        String token = TheChurchApp.getPreferences().getString("push_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            TheChurchApp.getPreferences().edit().putString("push_token", token).apply();
        }
        return token;
    }
}
