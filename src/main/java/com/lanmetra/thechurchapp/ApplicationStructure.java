package com.lanmetra.thechurchapp;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

import app.FeedParser;

/**
 * The app's tabs as the structure feed gives them, in JSON or XML.
 */
public class ApplicationStructure {
    private List<NavigationItem> navigationItems;

    public List<NavigationItem> getNavigationItems() { return navigationItems; }

    public void setNavigationItems(List<NavigationItem> navigationItems) { this.navigationItems = navigationItems; }

    /**
     * A missing list and an empty list both count as no content.
     */
    public boolean hasContent() { return navigationItems != null && !navigationItems.isEmpty(); }

    public Object getParser() { return new FeedParser(); }

    /**
     * Parsing an ApplicationStructure fills this object, and each navigationHandler object is made
     * by NavigationHandler.CreateHandler from its "type".
     */
    public GsonBuilder createGsonBuilder() {
        // Gson only sets the fields present in the feed. A feed without navigationItems therefore
        // leaves the list this object already had.
        return new GsonBuilder()
                .registerTypeAdapter(ApplicationStructure.class, (InstanceCreator<ApplicationStructure>) type -> this)
                .registerTypeAdapter(NavigationHandler.class, (JsonDeserializer<NavigationHandler>) (json, type, context) -> {
                    JsonObject config = json.getAsJsonObject();
                    // config still holds the "type" property. Without it, CreateHandler gets a
                    // null type.
                    return NavigationHandler.CreateHandler(config.has("type") ? config.get("type").getAsString() : null, config);
                });
    }
}
