/*
 * Tracks at most one current showcase in a static field; null means none is active, and dismiss
 * clears it.
 */
package showcase;

import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * The showcase that is showing, if any.
 */
public class ShowcaseManager {
    private static ShowcaseContentHandler current;

    public static boolean isActive() { return current != null; }

    public static ShowcaseContentHandler getCurrent() { return current; }

    public static void dismiss() { current = null; }
}
