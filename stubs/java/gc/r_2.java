// Stand-in for ExoPlayer's DefaultDataSourceFactory (obfuscated name kept).
package gc;

import android.content.Context;

public class r_2 implements j_2.a_2 {
    public r_2(Context c, Object transferListener, j_2.a_2 base) {}
}
