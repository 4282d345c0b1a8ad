/*
 * Drives PlaybackController through whole playback scenarios on Robolectric's main looper,
 * checking its states, positions, notification, media-session state, saved preferences and local
 * broadcasts. Each test builds a playlist from JSON with items(), starts it with play(), and moves
 * the clock with idle() so that timed work runs: position updates, track ends and retries. The
 * Heard listener, added in setUp, writes each callback it implements as a string into heard, and
 * tests compare that list or its tail with expected sequences. setUp releases any leftover
 * controller before taking one, and release() runs after each test, so the controller singleton
 * carries nothing between tests.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.lanmetra.thechurchapp.AppTest;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.lanmetra.thechurchapp.media.PlaybackController.RepeatMode.*;
import static com.lanmetra.util.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * PlaybackController's jobs on the player stand-in (its clock follows the looper's: see
 * robolectric.properties).
 */
public class PlaybackTest extends AppTest {
    /**
     * Durations in the JSON are in seconds, while the player reports milliseconds (30 here, 30000
     * in setUp).
     */
    private static final String THREE = "{title:Three,id:i3,media:[{type:audio,url:'http://media.test/3.mp3',duration:30}]}";
    /**
     * Has no duration and no entry in SimpleExoPlayer.durations, so the tests use it as the item
     * whose saved position is not resumed and whose second media entry is the video for the
     * audio/video toggle.
     */
    private static final String LIVE = "{title:Live,id:i4,broadcast:{status:live},media:[{type:audio,url:'http://media.test/4.m3u8'},"
            + "{type:video,url:'http://media.test/4.mp4'}]}";
    /**
     * Callbacks of this test's listener in arrival order; tests compare it whole or by its last
     * entries.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Added without the carry-over flag, so it stops hearing once the controller is really
     * released (listenersCarryOverAndReleaseWaits expects heard to stay empty after that).
     */
    private final PlaybackController.PlaybackListener listener = new Heard(heard);
    /**
     * Replaced wherever a test releases the controller and takes a new one.
     */
    private PlaybackController pc;

    /**
     * Turns each callback into a short string: a position update for One at 11 s of 120 s becomes
     * "One 11000/120000", a state its toString such as "Started".
     */
    private static class Heard implements PlaybackController.PlaybackListener {
        final List<String> heard;

        Heard(List<String> heard) { this.heard = heard; }

        public void onBufferedChanged(int percent) { heard.add("buffered " + percent); }

        public void onLocalAudioItemDeleted(PlaylistItem item, PlaybackController c) { heard.add("deleted " + item.title); }

        public void onPlayerStateChanged(PlaybackState state) { heard.add(state.toString()); }

        public void onPositionChanged(PlaylistItem item, int position, int duration) { heard.add(item.title + " " + position + "/" + duration); }

        public void onScan(PlaybackController c) { heard.add("scan"); }

        public void onSeekComplete(PlaybackController c) { heard.add("seeked"); }
    }

    /**
     * Selects the "demo" app instance; stateSavedAndReadBack writes the demo_now_playing_playlist
     * preference and expects the controller to read it.
     */
    @Before
    public void setUp() {
        ApplicationInstance.setCurrentInstance(ApplicationInstance.getInstance("demo"));
        // Lengths in milliseconds that the player reports for these URLs; expected positions and
        // durations in the tests come from these values.
        SimpleExoPlayer.durations.put("http://media.test/1.mp3", 120000L);
        SimpleExoPlayer.durations.put("http://media.test/2.mp3", 60000L);
        SimpleExoPlayer.durations.put("http://media.test/3.mp3", 30000L);
        // Drops any controller an earlier test left, so getInstance below returns a fresh one.
        release();
        pc = PlaybackController.getInstance();
        // Added after getInstance, so it attaches to this test's controller.
        PlaybackController.addListener(listener);
    }

    /** Leaves no controller behind (and removes one that another test left). */
    @After
    public void release() {
        // Playback is cleared before the release: listenersCarryOverAndReleaseWaits shows that
        // releasePlayer keeps the same controller while it still holds playback.
        PlaybackController.getInstance().clearPlayback();
        PlaybackController.releasePlayer();
    }

    /** One (120 s) and Two (60 s), then the items given. */
    private static ArrayList items(String... more) {
        // One is always index 0 and Two index 1, and extra items follow from index 2, so
        // items(THREE) gives One, Two, Three.
        StringBuilder json = new StringBuilder("[{title:One,id:i1,media:[{type:audio,url:'http://media.test/1.mp3',duration:120}]},"
                + "{title:Two,id:i2,media:[{type:audio,url:'http://media.test/2.mp3',duration:60}]}");
        for (String item : more) {
            json.append(',').append(item);
        }
        // The closing bracket is added here, so each extra item must be one complete object with
        // no trailing comma.
        return PlaylistUtil.playlistFromJson(json + "]");
    }

    /**
     * Moves the main looper's clock on and runs what falls due; idle(0) runs only what is already
     * due, and since the player follows this clock, idle(11) while playing moves the position by
     * 11000 ms.
     */
    private static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    private void play(List items, int index) {
        // Set before loading so the item starts once prepared; the idle(0) after it runs the
        // prepare, so on return the listener has already heard Preparing, Prepared and Started.
        pc.resumeWhenReady = true;
        pc.loadPlaylist(items, index, false);
        idle(0);
    }

    private String title() { return pc.getCurrentItem().title; }

    /** The main screen on top, with its tabs, as playback runs in the app. */
    private static void mainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((ViewGroup) activity.findViewById(ui.R.id.bottom_tabbar)).getChildCount() > 0);
    }

    /** The system's part of startForegroundService: the service's onStartCommand. */
    private MediaPlaybackService started() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(MediaPlaybackService.class.getName())) {
                pc.getMediaService().onStartCommand(intent, 0, 1);
            }
        }
        return pc.getMediaService();
    }

    /**
     * Reads the notification posted under id 1.
     */
    private Notification notification() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1); }

    private MediaSessionCompat session() { return pc.getMediaSession().mediaSessionCompat; }

    private int sessionState() { return session().getController().getPlaybackState().getState(); }

    /** A controller's command, handed to the session as the system hands it: through its callback stub. */
    private void command(String name, Object... args) throws Exception {
        Object stub = ReflectionHelpers.getField(session().getMediaSession(), "mCbStub");
        List<Object> all = new ArrayList<>(Arrays.asList("controller", 0, 0));
        all.addAll(Arrays.asList(args));
        for (Method method : stub.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.invoke(stub, all.toArray());
            }
        }
        idle(0);
    }

    /**
     * Registers a receiver for action and records the given extra of each broadcast through
     * String.valueOf, so a missing extra is recorded as "null"; the returned list fills as
     * broadcasts arrive after this call.
     */
    private List<String> broadcasts(String action, String extra) {
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { got.add(String.valueOf(intent.getSerializableExtra(extra))); }
        }, new IntentFilter(action));
        return got;
    }

    @Test
    public void playsAPlaylistInTheForeground() {
        ArrayList items = items();
        ((PlaylistItem) items.get(0)).image = server.base() + "images/youth.png";
        play(items, 0);
        // The exact sequence: no other callback comes between the start and the first position and
        // buffering reports.
        assertEquals(Arrays.asList("Preparing", "Prepared", "Started", "One 0/120000", "buffered 100"), heard);
        MediaPlaybackService service = started();
        // The art for One is fetched from the test server, so the test waits for it before
        // checking the notification's large icon.
        waitFor(() -> pc.albumArt != null);
        Notification notification = notification();
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNotNull(notification.getLargeIcon());
        // While playing, the small icon is the pause icon; after the toggle below it becomes the
        // play icon.
        assertEquals(PlaybackController.pauseNotificationIcon, notification.getSmallIcon().getResId());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(session().isActive());
        // Reads the metadata the session holds through its private mImpl.mMetadata fields.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
        assertEquals("One", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        idle(11);
        assertTrue(heard.contains("One 11000/120000"));
        // After 11 s the listener has heard 11000 while the saved position is 10000, so the saved
        // position trails the reported one.
        assertEquals(10000, pc.getSavedItem("i1").lastPlayedPosition);
        // One's art (96 px) stays usable across track changes.
        for (int i = 0; i < 2; i++) {
            pc.playNext();
            idle(0);
            pc.playPrevious();
            idle(0);
        }
        // Two rounds of next and previous return to One, still playing.
        assertEquals("One " + Started, title() + " " + pc.getState());
        pc.togglePlayPause();
        assertEquals(PlaybackController.playNotificationIcon, notification().getSmallIcon().getResId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void transportAndSessionCommands() throws Exception {
        play(items(LIVE), 0);
        // After 20 s the item pauses at 20000, and the 5 s that follow leave the position there.
        idle(20);
        pc.togglePlayPause();
        idle(5);
        assertEquals(Paused, pc.getState());
        assertEquals(20000, pc.getPosition());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        command("onPlay");
        assertEquals(Started, pc.getState());
        pc.seekTo(50000);
        idle(0);
        assertEquals(Started, pc.getState());
        assertEquals(50000, pc.getPosition());
        command("onSeekTo", 40000L);
        command("onCustomAction", "custom_action_fast_forward", null);
        // Seeked to 40000, a fast forward lands on 55000 (15 s on) and the rewind below goes back
        // to 40000 (15 s back).
        assertEquals(55000, pc.getPosition());
        command("onCustomAction", "custom_action_rewind", null);
        assertEquals(40000, pc.getPosition());
        command("onPause");
        pc.seekTo(30000);
        idle(0);
        assertEquals(Paused, pc.getState());
        pc.play();
        pc.playToEnd();
        idle(0);
        // playToEnd on One starts the next item, Two, at once.
        assertEquals("Two", title());
        assertEquals(Started, pc.getState());
        // The live item at index 2: a toggle gives Stopped rather than Paused, and the duration
        // reads -1.
        pc.selectItem(2);
        idle(1);
        pc.togglePlayPause();
        assertEquals(Stopped, pc.getState());
        assertEquals(-1, pc.getDurationMsec());
        // Paused while it prepares (at a resume position, then from the start), an item stops once
        // ready, and a toggle loads it again.
        for (int index : new int[] { 0, 1 }) {
            pc.selectItem(index);
            PlaybackController.pausePlayback();
            idle(0);
            assertEquals(Stopped, pc.getState());
        }
        pc.togglePlayPause();
        idle(0);
        pc.play();
        assertEquals(Started, pc.getState());
    }

    @Test
    public void queueRunsOnAndEnds() {
        // Runs with the main screen up, as playback runs in the app.
        mainScreen();
        play(items(THREE), 0);
        pc.playNext();
        idle(0);
        assertEquals("Two", title());
        pc.playPrevious();
        idle(0);
        assertEquals("One", title());
        pc.selectItem(1);
        // Two is 60 s long, so 61 s later the queue has moved on to Three.
        idle(61);
        assertEquals("Three", title());
        assertEquals(Started, pc.getState());
        // The foreground start is delivered before Three ends, so the service's foreground state
        // can be checked after the end.
        MediaPlaybackService service = started();
        // Three's 30 s end with nothing after it: the controller goes Idle, empties the playlist,
        // deactivates the session and leaves the foreground.
        idle(30);
        assertEquals(Idle, pc.getState());
        assertEquals(0, pc.getPlaylistSize());
        assertFalse(session().isActive());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void settingsApply() {
        play(items(LIVE), 0);
        pc.setPlaybackSpeed(1.5f);
        idle(10);
        // At 1.5 times speed, 10 s of clock give 15000 ms of media (10000 × 1.5).
        assertEquals(15000, pc.getPosition());
        assertEquals(1.5f, TheChurchApp.getPreferences().getFloat("media_playback_speed", 0), 0);
        pc.selectItem(2);
        idle(1);
        // On the live item the speed reads 1.0 although 1.5 is still stored.
        assertEquals(1.0f, pc.getPlaybackSpeed(), 0);
        List<String> toggles = broadcasts("toggleAudioVideoSwitch", "none");
        pc.toggleAudioVideo();
        idle(1);
        assertEquals(1, toggles.size());
        assertTrue(pc.videoMode);
        assertEquals(Started, pc.getState());
        // The toggle swaps to the item's video entry and keeps playing, after sending a single
        // toggleAudioVideoSwitch broadcast.
        assertEquals("http://media.test/4.mp4", pc.getCurrentItem().getActiveMediaItemUrlString());
        MediaActivity video = Robolectric.buildActivity(MediaActivity.class).setup().get();
        pc.enterPictureInPicture(video);
        assertTrue(video.isInPictureInPictureMode());
        pc.toggleAudioVideo();
        idle(1);
        MediaActivity audio = Robolectric.buildActivity(MediaActivity.class).setup().get();
        pc.enterPictureInPicture(audio);
        // Picture-in-picture is entered only in video mode; after the toggle back to audio the
        // activity stays out of it.
        assertFalse(audio.isInPictureInPictureMode());
    }

    @Test
    public void stateSavedAndReadBack() {
        // Starts at Two (index 1); 20 s later the pause saves its position as 20000.
        play(items(), 1);
        idle(20);
        PlaybackController.pausePlayback();
        List saved = pc.getSavedPlaylist();
        assertEquals("Two", ((PlaylistItem) saved.get(1)).title);
        assertEquals("http://media.test/1.mp3", ((PlaylistItem) saved.get(0)).getAudioUrl());
        assertEquals(1, pc.getSavedTrackIndex());
        assertFalse(pc.getSavedVideoRequest());
        assertEquals(20000, pc.getSavedItem("i2").lastPlayedPosition);
        pc.savePosition("i2", 30000);
        // i9 is not in the playlist, so savePosition stores nothing for it and getSavedItem gives
        // null.
        pc.savePosition("i9", 30000);
        assertEquals(30000, pc.getSavedItem("i2").lastPlayedPosition);
        assertNull(pc.getSavedItem("i9"));
        pc.clearSavedItem("i2");
        assertNull(pc.getSavedItem("i2"));
        String xml = "<playlist><item id='x1' title='Old' audio='http://media.test/1.mp3' duration='120'/></playlist>";
        // Writes a playlist in the XML form, Base64-encoded with flag 0 (Base64.DEFAULT), plus
        // repeat and shuffle settings; commit() writes them before the reads below.
        TheChurchApp.getPreferences().edit().putString("demo_now_playing_playlist", android.util.Base64.encodeToString(xml.getBytes(), 0))
                .putString("AudioPlayerPrefRepeat", "REPEAT_ALL").putBoolean("AudioPlayerPrefShuffle", true).commit();
        PlaylistItem old = (PlaylistItem) pc.getSavedPlaylist().get(0);
        assertEquals("Old http://media.test/1.mp3", old.title + " " + old.getAudioUrl());
        pc.clearPlayback();
        // The settings are read when a controller is created, so a new controller is needed to see
        // REPEAT_ALL and shuffle.
        PlaybackController.releasePlayer();
        pc = PlaybackController.getInstance();
        assertEquals(REPEAT_ALL, pc.getRepeatMode());
        assertTrue(pc.isShuffleEnabled());
    }

    @Test
    public void errorsRetryThriceAndDeletionStops() throws Exception {
        File file = File.createTempFile("three", ".mp3");
        // Three's downloaded file gets its own length, 45000, unlike the 30000 of its URL, so
        // getDurationMsec shows which source plays.
        SimpleExoPlayer.durations.put("file://" + file.getPath(), 45000L);
        ArrayList items = items("{title:Three,id:i3,downloadedFilePath:'" + file.getPath() + "',media:[{type:audio,url:'http://media.test/3.mp3'}]}");
        mainScreen();
        play(items, 2);
        // One is not the current item, so deleting it leaves Three playing.
        pc.onItemDeleted((PlaylistItem) items.get(0));
        assertEquals(Started, pc.getState());
        assertEquals(45000, pc.getDurationMsec());
        file.delete();
        // Deleting the current item's file stops playback, goes Idle and empties the playlist, as
        // the expected tail of heard shows.
        pc.onItemDeleted((PlaylistItem) items.get(2));
        assertEquals(Arrays.asList("deleted One", "Stopped", "Idle", "deleted Three"), heard.subList(heard.size() - 4, heard.size()));
        assertEquals(0, pc.getPlaylistSize());
        heard.clear();
        play(items("{title:Bad,id:i5,media:[{type:audio,url:'/missing/5.mp3'}]}"), 2);
        // The unreadable item is prepared four times, once plus three retries, then reports Error
        // and shows a single toast.
        assertEquals(4, heard.stream().filter("Preparing"::equals).count());
        assertEquals(Arrays.asList("Preparing", "Error"), heard.subList(heard.size() - 2, heard.size()));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void listenersCarryOverAndReleaseWaits() {
        List<String> global = new ArrayList<>();
        Heard carried = new Heard(global);
        // Added with the carry-over flag, so it keeps hearing from the controller created after a
        // release.
        PlaybackController.addListener(carried, true);
        play(items(), 0);
        PlaybackController.releasePlayer();
        PlaybackController.pausePlayback();
        PlaybackController.releasePlayer();
        // Paused playback still holds the controller: release leaves the same instance.
        assertSame(pc, PlaybackController.getInstance());
        pc.play();
        pc.stopAndClear();
        assertFalse(pc.isActive());
        PlaybackController.releasePlayer();
        // Even after stopAndClear, release leaves the same instance.
        assertSame(pc, PlaybackController.getInstance());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Losing audio focus through the controller's own focus listener is what lets the next
        // release create a new controller.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        PlaybackController.releasePlayer();
        // Java evaluates the old pc before the assignment, so this compares old and new
        // controllers and leaves pc holding the new one.
        assertNotSame(pc, pc = PlaybackController.getInstance());
        heard.clear();
        global.clear();
        play(items(), 0);
        assertTrue(heard.isEmpty());
        // Only the carried listener hears the new controller; heard was not added to it.
        assertEquals(Arrays.asList("Preparing", "Prepared", "Started"), global.subList(0, 3));
        PlaybackController.removeListener(carried);
        int count = global.size();
        PlaybackController.pausePlayback();
        // Once removed, the carried listener hears nothing more: the pause adds no entry.
        assertEquals(count, global.size());
    }

    @Test
    public void castStandInKeepsPlaybackLocal() {
        play(items(), 0);
        assertFalse(pc.canCast());
        pc.onConnectionChanged(true);
        idle(1);
        assertFalse(pc.isLocalPlayback());
        assertEquals(Preparing, pc.getState());
        // 1 and 3 are ExoPlayer's STATE_IDLE and STATE_READY: connected, the player is left idle;
        // disconnected, it is ready and playing again.
        assertEquals(1, pc.getExoPlayer().getPlaybackState());
        pc.onConnectionChanged(false);
        idle(1);
        assertTrue(pc.isLocalPlayback());
        assertEquals(Started, pc.getState());
        assertEquals(3, pc.getExoPlayer().getPlaybackState());
    }

    @Test
    public void playlistOpensAndTracksAreAnnounced() {
        List<String> events = broadcasts("playbackEvent", "eventType");
        play(items(), 0);
        // Starting One sends a single playbackEvent broadcast, of type CAPTIONS.
        assertEquals(Arrays.asList("CAPTIONS"), events);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        pc.openPlaylist(activity);
        idle(0);
        ViewGroup list = (ViewGroup) activity.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("Two", ((TextView) list.getChildAt(1)).getText().toString());
        // The playlist view shows one child per item, Two's title at index 1.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void resumeOnlyMidwayThroughAKnownDuration() {
        play(items(LIVE), 0);
        int[] at = { 50000, 55000, 20000 };
        // Saves One at 50000 of 120000, Two at 55000 of 60000 and the live item at 20000 with no
        // known duration.
        for (int i = 0; i < 3; i++) {
            pc.selectItem(i);
            idle(0);
            pc.play();
            pc.seekTo(at[i]);
            idle(0);
            PlaybackController.pausePlayback();
        }
        int[] resumed = new int[3];
        for (int i = 0; i < 3; i++) {
            pc.selectItem(i);
            idle(0);
            resumed[i] = pc.getPosition();
        }
        // Only One resumes its saved position; Two, 5 s from its end, and the live item start from
        // 0.
        assertArrayEquals(new int[] { 50000, 0, 0 }, resumed);
    }

    @Test
    public void scanStepGrowsAndStopsAtTheBufferedEnds() throws Exception {
        play(items(), 0);
        pc.seekTo(10000);
        idle(0);
        pc.scan(false);
        // From 10000 the first forward step moves about 1 s, to between 11000 and 11100.
        assertTrue(pc.getPosition() >= 11000 && pc.getPosition() < 11100);
        Thread.sleep(1000);
        // After 1 s of wall-clock time the next step is larger, reaching at least 13500.
        pc.scan(false);
        assertTrue(pc.getPosition() >= 13500);
        pc.endScan();
        idle(0);
        assertEquals(Started, pc.getState());
        for (int start : new int[] { 119500, 500 }) {
            pc.seekTo(start);
            idle(0);
            // true scans backward: from 500 back and from 119500 forward (0.5 s from the 120 s
            // end) nothing moves and scanning does not start, yet listeners still hear scan.
            pc.scan(start < 1000);
            assertFalse(pc.isScanning());
            assertEquals(start, pc.getPosition());
        }
        assertEquals("scan", heard.get(heard.size() - 1));
    }

    @Test
    public void repeatAndShuffleOrder() {
        play(items(THREE), 1);
        List<Object> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            pc.cycleRepeatMode();
            modes.add(TheChurchApp.getPreferences().getString("AudioPlayerPrefRepeat", null));
        }
        // From its starting mode three cycles give ALL, ONE, NONE, so the next two cycles leave
        // REPEAT_ONE.
        assertEquals(Arrays.asList("REPEAT_ALL", "REPEAT_ONE", "REPEAT_NONE"), modes);
        pc.cycleRepeatMode();
        pc.cycleRepeatMode();
        pc.seekTo(30000);
        idle(0);
        pc.playNext();
        idle(0);
        // With REPEAT_ONE, next restarts Two at 0 instead of moving on.
        assertEquals("Two 0", title() + " " + pc.getPosition());
        pc.cycleRepeatMode();
        pc.cycleRepeatMode();
        pc.selectItem(2);
        pc.playNext();
        idle(0);
        // Two more cycles give REPEAT_ALL, so next from the last item wraps to One.
        assertEquals("One", title());
        pc.setShuffleEnabled(true);
        // Shuffle starts a new order from the current item, so there is no previous.
        assertFalse(pc.hasPreviousItem());
        List<String> order = new ArrayList<>(Arrays.asList(title()));
        while (pc.hasNextItem()) {
            pc.playNext();
            order.add(title());
        }
        assertEquals(new HashSet<>(Arrays.asList("One", "Two", "Three")), new HashSet<>(order));
        pc.playPrevious();
        assertEquals(order.get(1), title());
        pc.playNext();
        pc.playNext();
        // From order[1], the first next goes to the order's last item and the second wraps under
        // REPEAT_ALL to its first, One.
        assertEquals("One", title());
    }
}
