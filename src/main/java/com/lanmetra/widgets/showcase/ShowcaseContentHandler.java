package com.lanmetra.widgets.showcase;

/**
 * The content of a showcase: a guided tour over the app's screens, of a given type.
 */
public class ShowcaseContentHandler {
    /**
     * Fixed at construction; no range of values is checked here.
     */
    private final int type;

    public ShowcaseContentHandler(int type) { this.type = type; }

    public int getType() { return type; }
}
