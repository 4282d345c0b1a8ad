package com.lanmetra.thechurchapp.handlers.user;

import com.google.gson.Gson;

/**
 * The app's user, as the setup feed's app_user gives it.
 */
public class AppUserHandler {
    public String name;

    /**
     * Only name is read; fields the JSON lacks stay null.
     */
    public static AppUserHandler createWithJson(String json) { return new Gson().fromJson(json, AppUserHandler.class); }
}
