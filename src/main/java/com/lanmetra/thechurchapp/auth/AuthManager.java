package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Keeps the sign-in providers that the setup feed offers. Sign-in itself is not part of this app.
 */
public class AuthManager {
    public void syncProviders(String json) {
        // The json is stored as given under "auth_providers", and each sync replaces the last.
        // apply writes it in the background.
        TheChurchApp.getPreferences().edit().putString("auth_providers", json).apply();
    }
}
