// Stand-in for the cast helper: no cast device is ever present.
package cast;

import java.util.ArrayList;
import java.util.List;

public class CastHelper {
    private static final List<CastListenerAdapter> listeners = new ArrayList<>();

    public static boolean isSessionActive() { return false; }

    public static boolean isAvailable() { return false; }

    public static void addListener(CastListenerAdapter listener) { listeners.add(listener); }

    public static void removeListener(CastListenerAdapter listener) { listeners.remove(listener); }

    public static boolean isRemotePlaying() { return false; }

    public static boolean isCastable(String url, boolean b) { return false; }

    public static boolean isLoaded(String url) { return false; }

    public static void pause() {}

    public static void seekTo(int ms) {}

    public static int getDuration() { return 0; }

    public static int getPosition() { return 0; }

    public static int getPlayerState() { return 1; }

    public static Status getMediaStatus() { return () -> 0; }

    public static boolean hasCapability(int capability) { return false; }

    public interface Status {
        int getIdleReason();
    }
}
