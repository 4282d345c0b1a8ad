// Stand-in for androidx LocalBroadcastManager under its obfuscated name: hands on to the real one.
package p0;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class a_2 {
    private final LocalBroadcastManager m;

    private a_2(LocalBroadcastManager m) { this.m = m; }

    public static a_2 b(Context c) { return new a_2(LocalBroadcastManager.getInstance(c)); }

    public boolean d(Intent i) { return m.sendBroadcast(i); }
}
