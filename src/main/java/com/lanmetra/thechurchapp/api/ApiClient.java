/*
 * Builds requests to the API server through AppManager and turns their answers into FeedCallback
 * calls or preference flags. The single instance is made lazily and reads api_base_url from the
 * app context, so the application must be created first. Endpoint paths are appended to the base
 * with no separator added.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppManager;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpStatusUtil;
import com.lanmetra.util.StringUtil;

import org.json.JSONObject;

import java.util.Map;

import http.HttpRequest;
import http.ResponseCallback;
import ui.R;

/**
 * Calls to the API server, whose base URL is the api_base_url setting.
 */
public class ApiClient {
    private static ApiClient instance;
    private final String baseUrl = TheChurchApp.getAppContext().getString(R.string.api_base_url);

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public String getBaseUrl() { return baseUrl; }

    public static boolean isPreviewMode() { return false; }

    public static String getDefaultAppKey() {
        String key = TheChurchApp.getAppContext().getString(R.string.default_app_key);
        // An empty or blank default_app_key setting counts as no key.
        return StringUtil.hasText(key) ? key : null;
    }

    public static boolean hasRegisteredDevice(ApplicationInstance instance) {
        // The flag is stored per app key, so each instance registers separately.
        return TheChurchApp.getPreferences().getBoolean("device_registered_" + instance.getAppKey(), false);
    }

    /**
     * Registers this device with the server for the instance's app, once.
     */
    public static void registerDevice(ApplicationInstance instance) {
        HttpRequest request = new HttpRequest();
        request.method = "POST";
        request.headers = instance.getCustomHeadersForSetupAndSession();
        // JSONObject.quote escapes and quotes each value, so the body stays valid JSON for any key
        // or model name.
        String body = String.format("{\"app_key\":%s,\"device\":%s}", JSONObject.quote(instance.getAppKey()), JSONObject.quote(android.os.Build.MODEL));
        AppManager.newRequest(new ResponseCallback() {
            @Override
            public void onResponse(byte[] data, int status, Map<String, String> headers, boolean isStale, boolean fromCache) {
                // Any response sets the flag, whatever its status; only onFailure leaves it false.
                TheChurchApp.getPreferences().edit().putBoolean("device_registered_" + instance.getAppKey(), true).apply();
            }

            @Override
            public void onFailure(Exception e) { }
        }).send(getInstance().baseUrl + "devices", body, request);
    }

    public void loadFeed(String url, String tag, FeedCallback callback) {
        postFeed(url, tag, callback, new HttpRequest());
    }

    /**
     * Sends the request and hands the answer to the callback: 304 as not modified, an error status
     * or a failure as a load error, anything else as loaded with its status.
     */
    public void postFeed(String url, String tag, FeedCallback callback, HttpRequest request) {
        AppManager.newRequest(new ResponseCallback() {
            @Override
            public void onResponse(byte[] data, int status, Map<String, String> headers, boolean isStale, boolean fromCache) {
                // The body is decoded with the platform's default charset, and a null body stays
                // null.
                String feed = data != null ? new String(data) : null;
                // 304 is checked before the error test, so a not-modified answer never reaches
                // FeedLoadError. fromCache is not passed on.
                if (status == 304) {
                    callback.FeedNotModified(feed, headers);
                } else if (HttpStatusUtil.isError(status)) {
                    callback.FeedLoadError(new Exception(String.format("Http status %d for %s", status, url)));
                } else {
                    callback.FeedLoaded(feed, status, headers, isStale);
                }
            }

            @Override
            public void onFailure(Exception e) { callback.FeedLoadError(e); }
        }).send(url, null, request);
    }

    /**
     * For key abc this is the base followed by apps/abc/setup.json.
     */
    public String getSetupUrlFor(String appKey) { return baseUrl + "apps/" + appKey + "/setup.json"; }
}
