/*
 * Holds one global, mutable map of player settings and shows it to React Native as a ReadableMap.
 * The view reads the live map on each call instead of a copy.
 */
package com.lanmetra.thechurchapp.media;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The player settings that the React Native host gives; the media progress task receives them.
 */
public class PlayerConfig {
    /**
     * One shared instance for the whole process; writers change its map in place.
     */
    public static final Settings settings = new Settings();

    public static class Settings {
        /**
         * A HashMap: it is not synchronized, and its iteration order is unspecified.
         */
        public final Map<String, Object> values = new HashMap<>();

        /**
         * A read-only view of the values for the React Native bridge.
         */
        public ReadableMap asMap() {
            return new ReadableMap() {
                @Override
                public boolean hasKey(String name) { return values.containsKey(name); }

                @Override
                public boolean isNull(String name) { return values.get(name) == null; }

                @Override
                public boolean getBoolean(String name) { return (Boolean) values.get(name); }

                @Override
                public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }

                @Override
                public int getInt(String name) { return ((Number) values.get(name)).intValue(); }

                // A value that is not a String throws ClassCastException.
                @Override
                public String getString(String name) { return (String) values.get(name); }

                // Nested arrays and maps are not supported; asking for either one always throws.
                @Override
                public ReadableArray getArray(String name) { throw new UnsupportedOperationException(name); }

                @Override
                public ReadableMap getMap(String name) { throw new UnsupportedOperationException(name); }

                @Override
                public ReadableType getType(String name) {
                    Object value = values.get(name);
                    // Anything that is neither a Boolean nor a Number is reported as a String,
                    // whatever its real type.
                    return value == null ? ReadableType.Null : value instanceof Boolean ? ReadableType.Boolean
                            : value instanceof Number ? ReadableType.Number : ReadableType.String;
                }

                @Override
                public ReadableMapKeySetIterator keySetIterator() {
                    // The iterator is taken when keySetIterator is called; changing the map while
                    // iterating makes nextKey throw ConcurrentModificationException.
                    Iterator<String> keys = values.keySet().iterator();
                    return new ReadableMapKeySetIterator() {
                        @Override
                        public boolean hasNextKey() { return keys.hasNext(); }

                        @Override
                        public String nextKey() { return keys.next(); }
                    };
                }
            };
        }
    }
}
