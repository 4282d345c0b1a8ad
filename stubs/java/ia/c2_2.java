// Stand-in for ExoPlayer's SimpleExoPlayer (obfuscated name kept): a clock-driven player with no decoding.
package ia;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class c2_2 implements s1_2 {
    // Duration in ms by Uri string, as the run or test gives it; read when a source is prepared.
    public static final Map<String, Long> durations = new HashMap<>();
    private final Handler hd = new Handler(Looper.getMainLooper());
    private final List<a_2> ls = new CopyOnWriteArrayList<>();
    private lb.u_2 src;
    private boolean play;
    private int state = 1;
    // The position is base at uptime since, then advances with the clock while playing.
    private long base, since, dur = -1;
    private double speed = 1;
    private float volume = 1;
    private final Runnable end = () -> go(4);
    private final Runnable ready = () -> {
        Uri u = src.uri();
        File f = new File(String.valueOf(u.getPath()));
        if ((u.getScheme() == null || u.getScheme().equals("file")) && !f.exists()) {
            go(1);
            tell(l -> l.g(new w_2(0, new FileNotFoundException(f.getPath()))));
        } else go(3);
    };

    public void z0(lb.u_2 s, boolean resetPosition, boolean resetState) {
        mark();
        hd.removeCallbacks(ready);
        src = s;
        if (resetPosition) base = 0;
        Long d = durations.get(s.uri().toString());
        dur = d == null ? -1 : d;
        go(2);
        tell(l -> l.T(new lb.v0_2(), new ec.k_2()));
        hd.post(ready);
    }

    public void r(boolean b) { if (b != play) { mark(); play = b; go(state); } }

    public void J() {
        hd.removeCallbacksAndMessages(null);
        state = 1;
        base = 0;
        dur = -1;
        src = null;
        go(1);
    }

    public void A0() { hd.removeCallbacksAndMessages(null); }

    public void I(long p) {
        mark();
        base = dur < 0 ? p : Math.max(0, Math.min(p, dur));
        if (state == 4) go(3); else schedule();
        hd.post(() -> tell(l -> l.j(1)));
    }

    public void d(q1_2 p) { mark(); speed = p.s; schedule(); tell(l -> l.e(p)); }

    public long E() {
        long p = h() ? base + Math.round((SystemClock.uptimeMillis() - since) * speed) : base;
        return dur < 0 ? p : Math.min(p, dur);
    }

    public long f() { return dur; }

    public int F() { return state > 2 && dur >= 0 ? 100 : 0; }

    public boolean h() { return play && state == 3; }

    public boolean o() { return false; }

    public boolean m() { return dur >= 0; }

    public int getPlaybackState() { return state; }

    public void N0(float v) { volume = v; }

    public void B(a_2 l) { ls.add(l); }

    public void b(a_2 l) { ls.remove(l); }

    public g2_2 z() { boolean e = src == null; return () -> e; }

    private void mark() { base = E(); since = SystemClock.uptimeMillis(); }

    private void go(int s) { mark(); state = s; schedule(); tell(l -> l.M(play, s)); }

    private void schedule() {
        hd.removeCallbacks(end);
        if (h() && dur >= 0) hd.postDelayed(end, (long) Math.ceil((dur - E()) / speed));
    }

    private void tell(Consumer<a_2> c) { for (a_2 l : ls) c.accept(l); }

    public static class b_2 {
        public b_2(Context c) {}

        public b_2 z(ec.f_2 t) { return this; }

        public c2_2 w() { return new c2_2(); }
    }
}
