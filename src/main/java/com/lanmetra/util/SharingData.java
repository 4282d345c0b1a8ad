package com.lanmetra.util;

/**
 * What is shared for a playlist item: its title and link.
 */
public class SharingData {
    public String title;
    public String url;
    /**
     * A plain holder: callers set the public fields directly.
     */
    public boolean saved;

    public boolean isSaved() { return saved; }
}
