/*
 * Posts one metrics record (the OS release, the device model and the current session id) to the
 * metrics endpoint, and ignores both the response and any failure.
 */
package com.lanmetra.thechurchapp.api;

import android.os.Build;

import com.lanmetra.util.AppManager;
import com.lanmetra.util.ApplicationInstance;

import org.json.JSONObject;

import java.util.Map;

import http.HttpRequest;
import http.ResponseCallback;

/**
 * Uploads device data to the API server in the background; failures are dropped.
 */
public class AsyncDataUploader {
    private static final AsyncDataUploader instance = new AsyncDataUploader();

    public static AsyncDataUploader getInstance() { return instance; }

    public void uploadDeviceStatusMetrics() {
        HttpRequest request = new HttpRequest();
        // Unlike registerDevice, this request sets no custom headers.
        request.method = "POST";
        // Needs a current ApplicationInstance. Each value is quoted with JSONObject.quote, and the
        // session id is turned into text first with String.valueOf.
        String body = String.format("{\"os\":%s,\"model\":%s,\"session_id\":%s}", JSONObject.quote("Android " + Build.VERSION.RELEASE),
                JSONObject.quote(Build.MODEL), JSONObject.quote(String.valueOf(ApplicationInstance.getCurrentInstance().getSessionId())));
        AppManager.newRequest(new ResponseCallback() {
            @Override
            public void onResponse(byte[] data, int status, Map<String, String> headers, boolean isStale, boolean fromCache) { }

            @Override
            public void onFailure(Exception e) { }
        }).send(ApiClient.getInstance().getBaseUrl() + "metrics", body, request);
    }
}
