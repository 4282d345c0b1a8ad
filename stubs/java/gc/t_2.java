// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory (obfuscated name kept): keeps its request properties.
package gc;

public class t_2 implements w_2.a_2 {
    private final w_2.RequestProperties props = new w_2.RequestProperties();

    public t_2(String userAgent, Object transferListener, int connectMs, int readMs, boolean redirects) {}

    public w_2.RequestProperties c() { return props; }
}
