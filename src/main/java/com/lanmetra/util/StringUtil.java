/*
 * Null-tolerant checks: null counts as empty or missing in each of them.
 */
package com.lanmetra.util;

import java.util.HashMap;
import java.util.List;

public class StringUtil {
    /**
     * Whitespace-only text counts as having no text here, unlike isNotEmpty.
     */
    public static boolean hasText(String text) { return text != null && !text.trim().isEmpty(); }

    public static boolean isNotEmpty(String text) { return text != null && !text.isEmpty(); }

    /**
     * Only the first non-whitespace character is checked.
     */
    public static boolean isXml(String text) { return text != null && text.trim().startsWith("<"); }

    public static boolean isMissingConstants(HashMap<String, String> constants) { return constants == null || constants.isEmpty(); }

    public static boolean hasItems(List list) { return list != null && !list.isEmpty(); }
}
