/*
 * A colour string is valid exactly when Color.parseColor accepts it; any RuntimeException it
 * throws means invalid.
 */
package com.lanmetra.util;

import android.graphics.Color;

public class ColorUtil {
    public static boolean isValidColor(String color) {
        try {
            Color.parseColor(color);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
