/*
 * Holds the session id read from the session feed's JSON.
 */
package com.lanmetra.thechurchapp.dataObjects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session feed's answer.
 */
public class SessionConstants {
    private String sessionId;

    public static SessionConstants fromJson(String json) throws JSONException {
        SessionConstants constants = new SessionConstants();
        // getString throws JSONException when session_id is absent, so a feed without it fails to
        // parse.
        constants.sessionId = new JSONObject(json).getString("session_id");
        return constants;
    }

    public String getSessionId() { return sessionId; }
}
