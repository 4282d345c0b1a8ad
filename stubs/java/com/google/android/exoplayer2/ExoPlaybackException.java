// Stand-in for ExoPlayer's ExoPlaybackException: a type (0 source, 1 renderer, 2 unexpected) and its cause.
package com.google.android.exoplayer2;

import java.io.IOException;

public class ExoPlaybackException extends Exception {
    public final int type;

    public ExoPlaybackException(int type, Exception cause) { super(cause); this.type = type; }

    /**
     * No type check here, unlike ExoPlayer, which fails when the type is not a source error.
     */
    public IOException getSourceException() { return (IOException) getCause(); }

    public Exception getRendererException() { return (Exception) getCause(); }

    public RuntimeException getUnexpectedException() { return (RuntimeException) getCause(); }
}
