package com.lanmetra.thechurchapp.handlers.common;

import java.util.ArrayList;

/**
 * One tab or state item: its title, its images and the handler that shows it.
 */
public class NavigationItem {
    private String title;
    private Images images;
    private NavigationHandler navigationHandler;

    public String getTitle() { return title; }

    public Images getImages() { return images; }

    public NavigationHandler getNavigationHandler() { return navigationHandler; }

    public void setNavigationHandler(NavigationHandler navigationHandler) { this.navigationHandler = navigationHandler; }

    public static class Image {
        String url;
        int width;
        String style;
    }

    /**
     * The same image in several sizes and styles.
     */
    public static class Images extends ArrayList<Image> {
        /**
         * The smallest image of the style at least as wide as the larger side asked for, else the
         * widest of the style; null when the style has none.
         */
        public String getOptimalUrl(int width, int height, String style) {
            // The larger side is the target, so a 200 by 400 request wants 400.
            int wanted = Math.max(width, height);
            Image best = null;
            for (Image image : this) {
                // A best narrower than wanted gives way to any wider image; one that reaches
                // wanted gives way only to a narrower one that still reaches it. Widths 100, 600,
                // 300 with wanted 250 give 300; with wanted 800 they give 600. Style must not be
                // null.
                if (style.equals(image.style) && (best == null
                        || (best.width < wanted ? image.width > best.width : image.width >= wanted && image.width < best.width))) {
                    best = image;
                }
            }
            return best != null ? best.url : null;
        }
    }
}
