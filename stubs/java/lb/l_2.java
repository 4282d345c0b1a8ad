// Stand-in for ExoPlayer's progressive media source (obfuscated name kept): its factory makes a source of the Uri.
package lb;

import android.net.Uri;

public class l_2 {
    public static class b_2 {
        public b_2(gc.j_2.a_2 f) {}

        public u_2 a(Uri u) { return () -> u; }
    }
}
