// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory: keeps its request properties.
package com.google.android.exoplayer2.upstream;

public class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final HttpDataSource.RequestProperties props = new HttpDataSource.RequestProperties();

    /**
     * Every argument is ignored, unlike ExoPlayer.
     */
    public DefaultHttpDataSourceFactory(String userAgent, Object transferListener, int connectMs, int readMs, boolean redirects) {}

    public HttpDataSource.RequestProperties getDefaultRequestProperties() { return props; }
}
