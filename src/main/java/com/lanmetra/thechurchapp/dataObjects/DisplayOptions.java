package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.util.ColorUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The setup feed's displayOptions: which bars show, and the colour palettes by name.
 */
public class DisplayOptions {
    private static final String DEFAULT_PRIMARY = "#424242";
    public boolean showBottomBar = true;
    public boolean showTopBar = true;
    private final HashMap<String, ColorPalette> palettes = new HashMap<>();

    public void parseJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // optBoolean keeps the current value when the key is missing, so a later parse keeps the
        // earlier settings.
        showTopBar = object.optBoolean("showTopBar", showTopBar);
        showBottomBar = object.optBoolean("showBottomBar", showBottomBar);
        JSONObject colorPalettes = object.optJSONObject("colorPalettes");
        if (colorPalettes != null) {
            for (Iterator<String> it = colorPalettes.keys(); it.hasNext(); ) {
                String name = it.next();
                // An entry that is not an object throws JSONException. A missing primary gives
                // null. A palette with the same name replaces the earlier one, and all others
                // stay.
                palettes.put(name, new ColorPalette(colorPalettes.getJSONObject(name).optString("primary", null)));
            }
        }
    }

    /**
     * The theme and brand palettes always exist; missing ones get the default colour.
     */
    public void ensureColorPalettes() {
        // Only missing palettes are added here. An invalid colour in an existing palette is left
        // for validate.
        for (String name : new String[] { "theme", "brand" }) {
            if (!palettes.containsKey(name)) {
                palettes.put(name, new ColorPalette(DEFAULT_PRIMARY));
            }
        }
    }

    /**
     * A palette whose primary colour cannot be parsed gets the default colour.
     */
    public void validate() {
        for (ColorPalette palette : palettes.values()) {
            if (!ColorUtil.isValidColor(palette.primary)) {
                palette.primary = DEFAULT_PRIMARY;
            }
        }
    }

    public ColorPalette getPalette(String name) { return palettes.get(name); }
}
