// Stand-in for ExoPlayer's SimpleExoPlayer: a clock-driven player with no decoding.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleExoPlayer implements Player {
    // Duration in ms by Uri string, as the run or test gives it; read when a source is prepared.
    public static final Map<String, Long> durations = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource source;
    private boolean playWhenReady;
    private int state = 1;
    // The position is base at uptime since, then advances with the clock while playing.
    private long base, since, duration = -1;
    private double speed = 1;
    private float volume = 1;
    private final Runnable end = () -> enter(4);
    /**
     * Readiness is only a file check: a missing local file gives a source error and the idle
     * state, and any other Uri goes ready, while ExoPlayer loads and decodes the media.
     */
    private final Runnable ready = () -> {
        Uri uri = source.uri();
        File file = new File(String.valueOf(uri.getPath()));
        if ((uri.getScheme() == null || uri.getScheme().equals("file")) && !file.exists()) {
            enter(1);
            tell(l -> l.onPlayerError(new ExoPlaybackException(0, new FileNotFoundException(file.getPath()))));
        } else enter(3);
    };

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        mark();
        handler.removeCallbacks(ready);
        source = mediaSource;
        if (resetPosition) base = 0;
        Long d = durations.get(mediaSource.uri().toString());
        // An unknown duration stays -1, where ExoPlayer reports C.TIME_UNSET.
        duration = d == null ? -1 : d;
        enter(2);
        tell(l -> l.onTracksChanged(new TrackGroupArray(), new TrackSelectionArray()));
        handler.post(ready);
    }

    public void setPlayWhenReady(boolean play) { if (play != playWhenReady) { mark(); playWhenReady = play; enter(state); } }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        state = 1;
        base = 0;
        duration = -1;
        source = null;
        enter(1);
    }

    public void release() { handler.removeCallbacksAndMessages(null); }

    public void seekTo(long positionMs) {
        mark();
        base = duration < 0 ? positionMs : Math.max(0, Math.min(positionMs, duration));
        if (state == 4) enter(3); else schedule();
        handler.post(() -> tell(l -> l.onPositionDiscontinuity(1)));
    }

    public void setPlaybackParameters(PlaybackParameters parameters) { mark(); speed = parameters.speed; schedule(); tell(l -> l.onPlaybackParametersChanged(parameters)); }

    public long getCurrentPosition() {
        long p = isPlaying() ? base + Math.round((SystemClock.uptimeMillis() - since) * speed) : base;
        return duration < 0 ? p : Math.min(p, duration);
    }

    public long getDuration() { return duration; }

    /**
     * Buffering is all or nothing: 100 once ready with a known duration, else 0.
     */
    public int getBufferedPercentage() { return state > 2 && duration >= 0 ? 100 : 0; }

    public boolean isPlaying() { return playWhenReady && state == 3; }

    public boolean isCurrentWindowLive() { return false; }

    public boolean isCurrentWindowSeekable() { return duration >= 0; }

    public int getPlaybackState() { return state; }

    public void setVolume(float audioVolume) { volume = audioVolume; }

    public void addListener(EventListener listener) { listeners.add(listener); }

    public void removeListener(EventListener listener) { listeners.remove(listener); }

    public Timeline getCurrentTimeline() { boolean empty = source == null; return () -> empty; }

    private void mark() { base = getCurrentPosition(); since = SystemClock.uptimeMillis(); }

    private void enter(int s) { mark(); state = s; schedule(); tell(l -> l.onPlayerStateChanged(playWhenReady, s)); }

    private void schedule() {
        handler.removeCallbacks(end);
        if (isPlaying() && duration >= 0) handler.postDelayed(end, (long) Math.ceil((duration - getCurrentPosition()) / speed));
    }

    private void tell(Consumer<EventListener> c) { for (EventListener l : listeners) c.accept(l); }

    public static class Builder {
        public Builder(Context context) {}

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) { return this; }

        /**
         * The context and track selector are ignored, unlike ExoPlayer's builder.
         */
        public SimpleExoPlayer build() { return new SimpleExoPlayer(); }
    }
}
