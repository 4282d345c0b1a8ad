// Stand-in for the cast helper's listener adapter: holds the listener.
package cast;

public class CastListenerAdapter {
    final CastListener listener;

    public CastListenerAdapter(CastListener listener) { this.listener = listener; }
}
