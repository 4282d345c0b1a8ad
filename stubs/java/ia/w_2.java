// Stand-in for ExoPlayer's ExoPlaybackException (obfuscated name kept): a type (0 source, 1 renderer, 2 unexpected) and its cause.
package ia;

import java.io.IOException;

public class w_2 extends Exception {
    public final int p;

    public w_2(int type, Exception cause) { super(cause); p = type; }

    public IOException h() { return (IOException) getCause(); }

    public Exception g() { return (Exception) getCause(); }

    public RuntimeException i() { return (RuntimeException) getCause(); }
}
