package com.lanmetra.util;

public class MatchUtil {
    /**
     * Identifiers match ignoring case; null matches nothing.
     */
    public static boolean matches(String first, String second) { return first != null && first.equalsIgnoreCase(second); }
}
