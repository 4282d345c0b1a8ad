/*
 * Runs a single, lazily created media controller that drives one ExoPlayer instance or a cast
 * session through a playlist and keeps its own playback state machine in playerState. Callers
 * start playback with loadPlaylist, selectItem, playNext or playPrevious, which go through
 * loadCurrentItem and prepareCurrentItem to build a media source. ExoPlayer and cast callbacks
 * then move the state through onPrepared, handleSeekComplete and onPlaybackCompleted. Each state
 * change made with setState notifies the registered PlaybackListeners and the data-binding
 * observers. While playing, a one-second runnable publishes position and buffer, saves state to
 * shared preferences every ten seconds and records play tracking every five minutes. The
 * lock-screen client, media session and bound service notification are updated alongside these
 * transitions.
 */
package com.lanmetra.thechurchapp.media;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cast.CastHelper;
import cast.CastListener;
import cast.CastListenerAdapter;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.api.PreferenceDelegate;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.CommonTypeAdapters;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AssetUtil;
import com.lanmetra.util.BitmapUtil;
import com.lanmetra.util.FocusManager;
import com.lanmetra.util.HttpStatusUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.InstanceResolver;
import com.lanmetra.util.MatchUtil;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.widgets.topBar.TopBarController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PlaybackController extends BaseObservable implements FocusManager.Listener, FocusManager.Owner, Player.EventListener, CastListener {
    public static final int pauseNotificationIcon = R.drawable.button_notification_pause;
    public static final int playNotificationIcon = R.drawable.button_notification_play;
    /**
     * Static so it outlives releasePlayer; keys are class name plus hash code, and initialize
     * copies every entry into each new instance's listeners map.
     */
    private static HashMap globalListeners = new HashMap();
    /**
     * Created by getInstance and set back to null by releasePlayer, so the next getInstance call
     * builds and initializes a fresh player.
     */
    private static PlaybackController instance;
    public Bitmap albumArt;
    public boolean keepAlive;
    public boolean pendingRestore;
    /**
     * Set by play and onPlaybackCompleted and cleared by pauses; onPrepared starts playback only
     * while it is true, and onConnectionChanged uses it to decide whether to reload after a cast
     * switch.
     */
    public boolean resumeWhenReady;
    public boolean videoMode;
    /**
     * Holds playlist indices in play order while shuffle is on; shuffleIndex points into this list
     * and playlistIndex holds the value found there.
     */
    private ArrayList shuffleOrder;
    private boolean castActive = false;
    private CastListenerAdapter castListener = null;
    private SimpleExoPlayer exoPlayer;
    private DataSource.Factory dataSourceFactory;
    private float playbackSpeed = 1.0f;
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;
    private boolean shuffleEnabled;
    private boolean playbackBlocked = false;
    /**
     * Captured when a seek first enters Seeking; handleSeekComplete returns to or restarts from
     * it, and isPreparingOrSeeking treats a seek begun while Preparing as still preparing.
     */
    private PlaybackState stateBeforeSeek = PlaybackState.Idle;
    /**
     * Target of the latest seek; getPosition reports it while seeking or scanning so the UI does
     * not jump back to the player's older position.
     */
    private int pendingSeekPosition;
    private boolean videoVisible;
    private PlaybackState playerState = PlaybackState.Idle;
    private List playlist = new ArrayList();
    private Runnable progressUpdater;
    private int bufferedPercent;
    /**
     * -1 means unknown; stopPlayback resets it to -1, and togglePlayPause stops rather than pauses
     * while it is negative.
     */
    private int durationMsec = -1;
    /**
     * Incremented per player error and reset by play and by setPlaylist with a new list; once it
     * passes 3, onPlayerError stops retrying.
     */
    private int errorCount;
    private String currentItemId;
    private String mediaUrl;
    /**
     * Set to -1 for an empty playlist; getCurrentItem returns null for any index outside the
     * playlist.
     */
    private int playlistIndex;
    private int shuffleIndex;
    /**
     * Zero means no scan is running; computeScanStep stamps the start time on the first step, and
     * stop, reset and endScan clear it.
     */
    private long scanStartTime;
    private boolean playing;
    private FocusManager focusManager;
    private HashMap listeners;
    private long lastSaveTime;
    private Handler handler = new Handler();
    /**
     * Set only during saveState, so the progress runnable does not start a second save at the same
     * moment.
     */
    private boolean savingState;
    /**
     * Position to restore once the item is prepared; values of 0 or less mean start from the
     * beginning, and handleSeekComplete clears it to -1.
     */
    private int pendingResumePosition = -1;
    private MediaPlaybackService service;
    private boolean serviceBound;
    private boolean miniPlayerVisible;
    private boolean fullscreenVisible;
    private boolean loadingVisible;
    /**
     * Set when a pause arrives during preparation; onPrepared then stops playback and clears the
     * flag instead of starting.
     */
    private boolean prepareCanceled;
    private ComponentName mediaButtonReceiver;
    private RemoteControlClient remoteClient;
    private MediaSessionWrapper mediaSession;
    /**
     * Reset to 0 for each new item, so the first progress tick of that item records tracking at
     * once; later records follow every five minutes.
     */
    private long lastTrackedTime;
    private boolean inPictureInPicture;
    private boolean longItemPlaying;
    /**
     * Binding completes asynchronously, so service stays null for a while after bindService;
     * startLocalPlayback rebinds and retries while it is still null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            PlaybackController.this.service = ((MediaPlaybackService.LocalBinder) iBinder).getService();
            PlaybackController.this.serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            PlaybackController.this.service = null;
            PlaybackController.this.serviceBound = false;
        }
    };

    /**
     * Builds only focus handling, the listener map and the progress runnable; getInstance assigns
     * the static instance before calling initialize, which matters because initCastIfAvailable
     * does nothing while instance is null.
     */
    private PlaybackController() {
        this.focusManager = new FocusManager();
        this.focusManager.register(this);
        this.focusManager.setOwner(this);
        this.listeners = new HashMap();
        this.progressUpdater = createProgressUpdater();
        this.mediaButtonReceiver = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
    }

    private void prepareCurrentItem() {
        // Passing false moves the listed states to Idle silently, which the Idle/Stopped check
        // below relies on; a state outside that list leaves the check false and nothing is
        // prepared.
        resetPlayback(false);
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        // Setting Error here also makes the Idle/Stopped check below fail, so an item without a
        // URL is never handed to the player.
        if (getCurrentItem().getActiveMediaItemUrlString() == null) {
            setState(PlaybackState.Error);
            updatePlayingFlag();
        }
        if (this.playerState == PlaybackState.Idle || this.playerState == PlaybackState.Stopped) {
            // Restores tracking, position and duration from the persisted copy of this item; for
            // example a saved position near the end, or a zero saved duration, restarts the item
            // from 0.
            PlaylistItem savedState = item.getSavedState();
            if (savedState != null) {
                item.playTrackingData = savedState.playTrackingData;
                item.lastPlayedPosition = savedState.lastPlayedPosition;
                if (!(item.getActiveMediaItem() == null || savedState.getActiveMediaItem() == null)) {
                    item.getActiveMediaItem().duration = savedState.getActiveMediaItem().duration;
                }
                if (item.getDurationMsec() == 0.0f || item.isNearEnd()) {
                    item.lastPlayedPosition = 0;
                }
            }
            // Kept until handleSeekComplete clears it; a value above 0 makes the steps below seek
            // before preparing and makes startLocalPlayback seek again once started.
            this.pendingResumePosition = item.lastPlayedPosition;
            this.playing = false;
            this.lastTrackedTime = 0;
            this.videoVisible = false;
            this.currentItemId = getCurrentItem().getIdentifier();
            setState(PlaybackState.Preparing);
            updateInPictureInPicture();
            updateSourceUrl();
            // play accepts Preparing only while cast is active, so this hands the item to
            // castPlayback and skips building a local media source.
            if (this.castActive) {
                play();
                return;
            }
            double duration;
            MediaSet.MediaItem activeMediaItem = item.getActiveMediaItem();
            if (activeMediaItem != null) {
                duration = activeMediaItem.duration;
            } else {
                duration = 0.0d;
            }
            // Tracking is dropped for items without a usable duration
            if (!(item.playTrackingData == null || (Math.floor(duration) > 0.0d && duration <= Integer.MAX_VALUE))) {
                item.playTrackingData = null;
            }
            // Reapplies the persisted speed to the player for each newly prepared item.
            loadPlaybackSpeed();
            boolean resumeAtPosition = this.pendingResumePosition > 0;

            // seekTo accepts Preparing, stores it in stateBeforeSeek and switches to Seeking, so
            // isPreparingOrSeeking stays true until the player reports ready.
            if (resumeAtPosition) {
                seekTo(this.pendingResumePosition);
            }

            MediaSource mediaSource = buildMediaSource();
            // ExoPlayer's prepare(source, resetPosition, resetState): resetPosition is false when
            // resuming, so the seek issued just above is kept rather than rewound to 0.
            this.exoPlayer.prepare(mediaSource, !resumeAtPosition, true);
            if (mediaSession != null && mediaSession.mediaSessionCompat != null) {
                mediaSession.mediaSessionCompat.setActive(true);
            }
        }
    }

    /**
     * The runnable reposts itself every 1000 ms only while isPlaying is true; once playback stops
     * it stops rescheduling, and callers restart it by calling run directly.
     */
    private Runnable createProgressUpdater() {
        WeakReference ref = new WeakReference(this);
        return new Runnable() {
            @Override
            public void run() {
                PlaybackController playbackController = (PlaybackController) ref.get();
                if (playbackController != null && PlaybackController.this.isPlaying()) {
                    PlaylistItem currentItem = playbackController.getCurrentItem();
                    if (currentItem != null) {
                        PlaybackController.this.startMediaProgressService();
                        PlaybackController.this.refreshDuration();
                        PlaybackController.this.dispatchPosition(currentItem);
                        // Live broadcasts are forced back to normal speed on every tick.
                        if (playbackController.getPlaybackSpeed() != 1.0f && playbackController.isLiveBroadcast()) {
                            playbackController.setPlaybackSpeed(1.0f);
                        }
                        if (playbackController.exoPlayer.getBufferedPercentage() != playbackController.bufferedPercent) {
                            playbackController.setBufferedPercent(playbackController.exoPlayer.getBufferedPercentage());
                        }
                        // Saves at most once every 10000 ms of wall-clock time while playing.
                        if (!playbackController.savingState && System.currentTimeMillis() > playbackController.lastSaveTime + 10000) {
                            Log.d("MediaPlayback", "Saving media playback state at position: " + currentItem.lastPlayedPosition);
                            playbackController.saveState();
                        }
                        // Records tracking every 300000 ms, that is five minutes, and only for
                        // local playback.
                        if (!playbackController.castActive && System.currentTimeMillis() > playbackController.lastTrackedTime + 300000) {
                            playbackController.trackPlayPosition(currentItem);
                        }
                    }
                    // Scheduled on the controller's own Handler, which the field initializer binds
                    // to the thread that created the controller.
                    playbackController.handler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * Adopts the cast device's current play or pause state and duration, then starts the progress
     * loop so position updates resume.
     */
    private void resumeFromCast() {
        PlaybackState playbackState;
        if (CastHelper.isRemotePlaying()) {
            playbackState = PlaybackState.Started;
        } else {
            playbackState = PlaybackState.Paused;
        }
        setState(playbackState);
        refreshDuration();
        dispatchPosition(getInstance().getCurrentItem());
        this.progressUpdater.run();
    }

    /**
     * Looks up currentItemId by identifier in a linear scan; when no entry matches, the index is
     * left unchanged and no reshuffle happens.
     */
    public static void syncPlaylistIndex() {
        if (instance == null || instance.playlist == null) {
            return;
        }
        int i = 0;
        while (true) {
            if (i >= instance.playlist.size()) {
                i = -1;
                break;
            }
            if (MatchUtil.matches(((PlaylistItem) instance.playlist.get(i)).getIdentifier(), instance.currentItemId)) {
                break;
            }
            i++;
        }
        if (i != -1) {
            instance.playlistIndex = i;
            instance.reshuffleQueue();
        }
    }

    /**
     * While the player is active or holds or awaits audio focus it only saves state, and only if
     * active; otherwise it saves first and then tears everything down.
     */
    public static void releasePlayer() {
        if (instance != null) {
            if (getInstance().isActive() || getInstance().focusManager.focusHeld || getInstance().focusManager.focusRequested) {
                if (getInstance().isActive()) {
                    instance.saveState();
                }
            } else {
                instance.saveState();
                releaseCastListener();
                instance.releaseService();
                Log.d("MediaPlayback", "Releasing Audio Player as the app is closing and it's not in use");
                Log.d("MediaPlayback", "mediaPlayer.release");
                instance.stopPlayback();
                // The listener is removed before release so no player callback reaches this
                // half-released controller.
                instance.exoPlayer.removeListener(instance);
                instance.exoPlayer.release();
                if (instance.mediaSession != null) {
                    instance.mediaSession.setPlayer(null);
                    instance.mediaSession.mediaSessionCompat.release();
                }
                instance.mediaSession = null;
                instance.playerState = PlaybackState.End;
                instance.listeners = null;
                instance.dataSourceFactory = null;
                instance.albumArt = null;
                // Clearing the playlist here comes after saveState above, which still needs the
                // list to persist it.
                instance.setPlaylist(null);
                instance.playlistIndex = 0;
                instance.remoteClient = null;
                // Dropping the singleton makes the next getInstance build a new player and copy
                // the global listeners into it again.
                instance = null;
            }
        }
    }

    public static void releaseCastListener() {
        if (instance != null && getInstance().castListener != null) {
            CastHelper.removeListener(getInstance().castListener);
            getInstance().castListener = null;
        }
    }

    /**
     * Builds the same class-name-plus-hash key as addListener and removes it from both the
     * instance map and the global map.
     */
    public static void removeListener(PlaybackListener playbackListener) {
        if (playbackListener != null) {
            String className = playbackListener.getClass().toString();
            className = className + playbackListener.hashCode();
            if (instance != null && getInstance().listeners.containsKey(className)) {
                getInstance().listeners.remove(className);
            }
            if (globalListeners.containsKey(className)) {
                globalListeners.remove(className);
            }
        }
    }

    /**
     * hasToNotifyListeners picks between setState, which notifies listeners and observers, and a
     * silent assignment of Idle.
     */
    private void resetPlayback(boolean hasToNotifyListeners) {
        this.bufferedPercent = 0;
        this.scanStartTime = 0;
        stopForegroundService();
        // Seeking is folded into Prepared so it falls into the list below and is reset like the
        // others.
        if (this.playerState == PlaybackState.Seeking) {
            this.playerState = PlaybackState.Prepared;
        }
        if (this.playerState == PlaybackState.Idle || this.playerState == PlaybackState.Prepared || this.playerState == PlaybackState.Preparing || this.playerState == PlaybackState.Started || this.playerState == PlaybackState.Paused || this.playerState == PlaybackState.Stopped || this.playerState == PlaybackState.PlaybackCompleted || this.playerState == PlaybackState.Error) {
            // While casting the local player is left alone; only the controller state changes.
            if (!this.castActive) {
                this.exoPlayer.stop();
                this.exoPlayer.setPlayWhenReady(false);
                if (!(this.mediaSession == null || this.mediaSession.mediaSessionCompat == null)) {
                    this.mediaSession.mediaSessionCompat.setActive(false);
                }
            }
            if (hasToNotifyListeners) {
                setState(PlaybackState.Idle);
            } else {
                this.playerState = PlaybackState.Idle;
            }
            // Recomputes the playing flag from the new state, notifying observers only if it
            // changed.
            updatePlayingFlag();
        }
    }

    /**
     * Starts from the active media URL; for local audio with a complete download it uses the
     * item's audio source, and if that string opens as an asset descriptor it becomes the asset
     * URI. The descriptor is only opened to probe and is closed at once.
     */
    private void updateSourceUrl() {
        this.mediaUrl = getCurrentItem().getActiveMediaItemUrlString();
        if (!this.castActive) {
            if (!this.videoMode && getCurrentItem().isDownloadComplete()) {
                this.mediaUrl = getCurrentItem().getAudioSource();
            }
            Context appContext = TheChurchApp.getAppContext();
            String str = this.mediaUrl;
            AssetFileDescriptor openDescriptor = AssetUtil.openDescriptor(appContext, str);
            if (openDescriptor != null) {
                this.mediaUrl = AssetUtil.resolveUri(str).toString();
                try {
                    openDescriptor.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Copies every string, boolean and number entry of PlayerConfig settings into the extras,
     * numbers stored as ints; other value types are skipped. The headlessTask extra is added after
     * them, so it wins over a setting with the same key.
     */
    private void startMediaProgressService() {
        Intent intent = new Intent(TheChurchApp.getAppContext(), TrackMediaProgress.class);
        Context appContext = TheChurchApp.getAppContext();
        Bundle bundle = new Bundle();
        ReadableMap asMap = PlayerConfig.settings.asMap();
        ReadableMapKeySetIterator keySetIterator = asMap.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String nextKey = keySetIterator.nextKey();
            ReadableType type = asMap.getType(nextKey);
            if (type.equals(ReadableType.String)) {
                bundle.putString(nextKey, asMap.getString(nextKey));
            } else {
                if (type.equals(ReadableType.Boolean)) {
                    bundle.putBoolean(nextKey, asMap.getBoolean(nextKey));
                } else {
                    if (type.equals(ReadableType.Number)) {
                        bundle.putInt(nextKey, asMap.getInt(nextKey));
                    }
                }
            }
        }
        bundle.putString("headlessTask", "TrackMediaProgress");
        intent.putExtras(bundle);
        try {
            // Failures such as a refused background service start are only logged, so progress
            // reporting can silently miss a tick.
            appContext.startService(intent);
        } catch (Exception e) {
            Log.d("Unable to start TrackMediaProgress", e.getMessage());
        }
    }

    /**
     * Stores the repeat mode by enum name and shuffle as a boolean; loadPrefs reads both back.
     */
    private void savePlaybackPrefs() {
        SharedPreferences.Editor edit = TheChurchApp.getPreferences().edit();
        edit.putString("AudioPlayerPrefRepeat", this.repeatMode.toString());
        edit.putBoolean("AudioPlayerPrefShuffle", this.shuffleEnabled);
        edit.commit();
    }

    private void savePlaybackSpeed() {
        SharedPreferences.Editor edit = TheChurchApp.getPreferences().edit();
        edit.putFloat("media_playback_speed", this.playbackSpeed);
        edit.commit();
    }

    /**
     * Setup order matters: the player must exist before the media session is given it, and the
     * data source factory before any item is prepared; cast, service binding, listeners and
     * preferences follow.
     */
    private void initialize() {
        AdaptiveTrackSelection.Factory adaptiveFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(TheChurchApp.getAppContext(), adaptiveFactory);
        // A caption locale set in system captioning settings overrides the default locale's
        // language for preferred text tracks.
        String language = Locale.getDefault() != null ? Locale.getDefault().getLanguage() : null;
        CaptioningManager captioningManager = (CaptioningManager) TheChurchApp.getAppContext().getSystemService("captioning");
        if (!(captioningManager == null || captioningManager.getLocale() == null)) {
            language = captioningManager.getLocale().getLanguage();
        }
        // Prefer text tracks in the user's caption or system language
        if (language != null) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(language).build());
        }
        this.exoPlayer = new SimpleExoPlayer.Builder(TheChurchApp.getAppContext()).setTrackSelector(trackSelector).build();
        this.exoPlayer.addListener(this);
        // A framework session is wrapped into the compat type so the wrapper can drive it through
        // the support library API.
        MediaSession frameworkSession = new MediaSession(TheChurchApp.getAppContext(), "media_player");
        MediaSessionCompat sessionCompat = MediaSessionCompat.fromMediaSession(TheChurchApp.getAppContext(), frameworkSession);
        this.mediaSession = new MediaSessionWrapper(sessionCompat);
        this.mediaSession.setMetadataSource(new MediaMetadataProvider());
        this.mediaSession.setCallback(new SessionCallback());
        this.mediaSession.setCustomActionSources(new RewindActionProvider(), new FastForwardActionProvider());
        this.mediaSession.setPlayer(this.exoPlayer);
        String userAgent = Util.getUserAgent(TheChurchApp.getAppContext(), "SJXZSX");
        // Arguments are user agent, no transfer listener, 8000 ms connect and read timeouts, and
        // cross-protocol redirects allowed, such as http to https.
        HttpDataSource.Factory httpFactory = new DefaultHttpDataSourceFactory(userAgent, null, 8000, 8000, true);
        // Every HTTP request from this factory carries a no-cache header.
        httpFactory.getDefaultRequestProperties().set("Cache-Control", "no-cache");
        this.dataSourceFactory = new DefaultDataSourceFactory(TheChurchApp.getAppContext(), null, httpFactory);
        this.castActive = CastHelper.isSessionActive();
        initCastIfAvailable();
        bindService();
        this.listeners.putAll(globalListeners);
        loadPrefs();
        // The playlist is still empty here, so this returns early; shuffleOrder is first built by
        // setPlaylist.
        reshuffleQueue();
    }

    /**
     * Loads artwork asynchronously into a one-element list and pushes it to the lock-screen client
     * only if that client still exists when loading finishes.
     */
    private void updateAlbumArt(PlaylistItem playlistItem) {
        if (playlistItem != null) {
            String albumArtSource = playlistItem.getAlbumArtSource();
            if (StringUtil.isNotEmpty(albumArtSource)) {
                final ArrayList arrayList = new ArrayList();
                ImageLoader.load(arrayList, albumArtSource, true, new ImageLoader.Callback() {
                    @Override
                    public void onFailed(ImageView imageView) {
                    }

                    @Override
                    public void onLoaded(ImageView imageView, boolean fromCache) {
                        if (arrayList.size() > 0) {
                            Bitmap bitmap = (Bitmap) arrayList.get(0);
                            if (PlaybackController.this.remoteClient != null) {
                                RemoteControlClient.MetadataEditor editMetadata = PlaybackController.this.remoteClient.editMetadata(false);
                                editMetadata.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, BitmapUtil.Converter.convert(bitmap)).apply();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * For local playback of a non-null item it registers the media button receiver, creates the
     * remote control client once, and sets transport flags and metadata; for cast or a null item
     * it marks the client stopped and unregisters both.
     */
    private void updateMediaSession(PlaylistItem playlistItem) {
        if (!this.castActive && playlistItem != null) {
            AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService("audio");
            audioManager.registerMediaButtonEventReceiver(this.mediaButtonReceiver);
            if (this.remoteClient == null) {
                Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
                intent.setComponent(this.mediaButtonReceiver);
                PendingIntent broadcast;
                // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is
                // added there and omitted on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    broadcast = PendingIntent.getBroadcast(TheChurchApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                } else {
                    broadcast = PendingIntent.getBroadcast(TheChurchApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                this.remoteClient = new RemoteControlClient(broadcast);
                audioManager.registerRemoteControlClient(this.remoteClient);
            }
            // remoteClient is already set at this point, so this only marks the client as playing
            // and does not call back into this method.
            updatePlaybackState(PlaybackState.Started);
            this.remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
            this.remoteClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playlistItem.title).putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, playlistItem.getSubtitle()).apply();
            updateAlbumArt(playlistItem);
        } else if (this.remoteClient != null) {
            updatePlaybackState(PlaybackState.Stopped);
            AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService("audio");
            audioManager.unregisterMediaButtonEventReceiver(this.mediaButtonReceiver);
            audioManager.unregisterRemoteControlClient(this.remoteClient);
            this.remoteClient = null;
        }
    }

    /**
     * Ignored while casting; without a client, a Started update creates one through
     * updateMediaSession, and other states are dropped.
     */
    private void updatePlaybackState(PlaybackState playbackState) {
        if (this.castActive) {
            return;
        }
        if (this.remoteClient != null) {
            switch (playbackState) {
                case Started:
                    this.remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    return;
                case Paused:
                    this.remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    return;
                case Stopped:
                    this.remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    return;
                default:
                    return;
            }
        } else if (playbackState == PlaybackState.Started) {
            updateMediaSession(getCurrentItem());
        }
    }

    /**
     * On load it stores the converted bitmap for the media session metadata, refreshes the service
     * notification and invalidates the session; a null item clears the art, but only while the
     * service is bound.
     */
    private void updateNotificationArt(PlaylistItem playlistItem) {
        if (playlistItem != null) {
            String albumArtSource = playlistItem.getAlbumArtSource();
            if (StringUtil.isNotEmpty(albumArtSource)) {
                final ArrayList arrayList = new ArrayList();
                ImageLoader.load(arrayList, albumArtSource, true, new ImageLoader.Callback() {
                    @Override
                    public void onFailed(ImageView imageView) {
                    }

                    @Override
                    public void onLoaded(ImageView imageView, boolean fromCache) {
                        if (arrayList.size() > 0) {
                            Bitmap bitmap = (Bitmap) arrayList.get(0);
                            PlaybackController.this.albumArt = BitmapUtil.Converter.convert(bitmap);
                            MediaPlaybackService mediaPlaybackService = PlaybackController.this.service;
                            if (mediaPlaybackService != null) {
                                mediaPlaybackService.refreshNotification();
                            }
                            PlaybackController.this.updateMediaSessionState();
                        }
                    }
                });
            }
        } else if (this.service != null) {
            this.albumArt = null;
            this.service.refreshNotification();
            updateMediaSessionState();
        }
    }

    /**
     * Counts Seeking as prepared because seeks are only issued from prepared-or-later states.
     */
    private boolean isPreparedOrStarted() {
        return this.playerState == PlaybackState.Prepared || this.playerState == PlaybackState.Started || this.playerState == PlaybackState.Paused || this.playerState == PlaybackState.Seeking;
    }

    /**
     * Does nothing before the singleton exists; registers the cast adapter once, refreshes
     * castActive and adopts remote state when the device already has the current item loaded.
     */
    public static void initCastIfAvailable() {
        if (instance != null && CastHelper.isAvailable()) {
            if (getInstance().castListener == null) {
                getInstance().castListener = new CastListenerAdapter(getInstance());
                CastHelper.addListener(getInstance().castListener);
            }
            getInstance().castActive = CastHelper.isSessionActive();
            if (getInstance().castActive && getInstance().isCastConnected()) {
                getInstance().resumeFromCast();
            }
        }
    }

    /**
     * Requires a current item whose active media URL CastHelper accepts as castable.
     */
    private boolean hasCastableSource() {
        PlaylistItem currentItem = getCurrentItem();
        return currentItem != null && CastHelper.isCastable(currentItem.getActiveMediaItemUrlString(), true);
    }

    public static void addListener(PlaybackListener playbackListener) {
        addListener(playbackListener, false);
    }

    /**
     * Calling getInstance here creates and initializes the player if needed; repeated registration
     * of the same listener object is ignored because the key already exists.
     */
    public static void addListener(PlaybackListener playbackListener, boolean global) {
        if (playbackListener != null) {
            String className = playbackListener.getClass().toString();
            className = className + playbackListener.hashCode();
            if (!getInstance().listeners.containsKey(className)) {
                getInstance().listeners.put(className, playbackListener);
            }
            // Global listeners survive a player release and are re-added on the next instance
            if (global && !globalListeners.containsKey(className)) {
                globalListeners.put(className, playbackListener);
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the service field is filled later by
     * serviceConnection.
     */
    private void bindService() {
        if (this.service == null) {
            Context appContext = TheChurchApp.getAppContext();
            appContext.bindService(new Intent(appContext, MediaPlaybackService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Picks the source type from the last path segment; for example a name ending in .m3u8 gives 2
     * (HLS), while a segment without a known extension gives 3 and becomes HLS only if the item's
     * active format is M3U8. An empty segment is treated as 3.
     */
    private MediaSource buildMediaSource() {
        int contentType;
        Uri uri = Uri.parse(this.mediaUrl);
        String lastPathSegment = uri.getLastPathSegment();
        if (StringUtil.isNotEmpty(lastPathSegment)) {
            contentType = Util.inferContentType(lastPathSegment);
        } else {
            contentType = 3;
        }
        if (contentType == 3 && getCurrentItem().getActiveMediaItemFormat() == MediaSet.MediaFormat.M3U8) {
            contentType = 2;
        }
        // For downloaded audio the URI is swapped for the downloaded location, but the content
        // type inferred above from the original URL is kept.
        if (!this.videoMode && getCurrentItem().isDownloadComplete()) {
            uri = Uri.parse(HttpStatusUtil.getDownloadedUrl(this.mediaUrl));
        }
        switch (contentType) {
            case 0:
                return new DashMediaSource.Factory(this.dataSourceFactory).createMediaSource(uri);
            case 1:
                return new SsMediaSource.Factory(this.dataSourceFactory).createMediaSource(uri);
            case 2:
                return new HlsMediaSource.Factory(this.dataSourceFactory).createMediaSource(uri);
            case 3:
                return new ProgressiveMediaSource.Factory(this.dataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    /**
     * The icon is passed to the service; the command is dropped while the service is unbound.
     */
    private void sendServiceCommand(int icon) {
        MediaPlaybackService mediaPlaybackService = this.service;
        if (mediaPlaybackService != null) {
            mediaPlaybackService.dispatchCommand(icon);
        }
    }

    /**
     * The state is Started when the cast device already has this item loaded, otherwise Preparing
     * until a cast status callback reports progress.
     */
    private void castPlayback() {
        getCurrentItem().cast();
        setState(isCastConnected() ? PlaybackState.Started : PlaybackState.Preparing);
        this.progressUpdater.run();
    }

    private void startPlaybackService() {
        try {
            // The bound service instance serves as the Context for starting itself in the
            // foreground.
            ContextCompat.startForegroundService(this.service, new Intent(TheChurchApp.getAppContext(), MediaPlaybackService.class));
        } catch (Exception e) {
            Log.d("Unable to start MediaPlaybackService", e.getMessage());
        }
    }

    /**
     * If the service is not bound yet, it rebinds and calls play again after 100 ms, repeating
     * until the connection completes; each retry passes through play, so it stops once the state
     * no longer allows starting.
     */
    private void startLocalPlayback() {
        if (this.service == null) {
            // Service not bound yet: rebind and retry shortly
            releaseService();
            bindService();
            final WeakReference ref = new WeakReference(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaybackController playbackController = (PlaybackController) ref.get();
                    if (playbackController != null) {
                        playbackController.play();
                    }
                }
            }, 100);
            return;
        }
        Log.d("MediaPlayback", "mediaPlayer.start (from state = " + this.playerState + ")");
        // Sets playWhenReady before moving to Started, so ExoPlayer begins as soon as it has
        // enough data.
        this.exoPlayer.setPlayWhenReady(true);
        setState(PlaybackState.Started);
        startPlaybackService();
        updatePlaybackState(PlaybackState.Started);
        sendServiceCommand(pauseNotificationIcon);
        // Resuming applies the saved position again after start; seekTo ignores values below 0.
        if (this.pendingResumePosition > 0) {
            seekTo(this.pendingResumePosition);
        }
        this.progressUpdater.run();
    }

    /**
     * RepeatMode.valueOf throws IllegalArgumentException for a stored name that is not a constant
     * of the enum; the defaults apply only when keys are missing.
     */
    private void loadPrefs() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        this.repeatMode = RepeatMode.valueOf(preferences.getString("AudioPlayerPrefRepeat", "REPEAT_NONE"));
        this.shuffleEnabled = preferences.getBoolean("AudioPlayerPrefShuffle", false);
    }

    private void loadPlaybackSpeed() {
        setPlaybackSpeed(TheChurchApp.getPreferences().getFloat("media_playback_speed", 1.0f));
    }

    /**
     * The first call stamps the start time and returns 1000 ms; after 2 s of scanning the step is
     * 2000 * 1.5 + 1000 = 4000 ms, and from 6 s on it reaches the 10000 ms cap.
     */
    private int computeScanStep() {
        if (!isScanning()) {
            this.scanStartTime = new Date().getTime();
        }
        // Step grows the longer the scan lasts, capped at ten seconds
        return Math.min((int) ((new Date().getTime() - this.scanStartTime) * 1.5d) + 1000, 10000);
    }

    /**
     * Writes the player's duration, in seconds, into every media entry of the item; for example
     * 90500 ms becomes 90.5. It also stores the position as lastPlayedPosition before notifying
     * listeners.
     */
    private void dispatchPosition(PlaylistItem playlistItem) {
        if (playlistItem != null && playlistItem.getActiveMediaItem() != null) {
            int position = getPosition();
            int durationMsec = getDurationMsec();
            Iterator<MediaSet.MediaItem> iterator = playlistItem.media.iterator();
            while (iterator.hasNext()) {
                iterator.next().duration = durationMsec / 1000.0f;
            }
            playlistItem.lastPlayedPosition = position;
            notifyListeners(new PositionCall(this, playlistItem, position, durationMsec));
        }
    }

    /**
     * The first call constructs and initializes the player; later calls return the same instance
     * until releasePlayer clears it.
     */
    public static PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Listeners are notified on every call; the progress runnable calls it only when the
     * percentage changed.
     */
    private void setBufferedPercent(int percent) {
        this.bufferedPercent = percent;
        notifyListeners(new BufferedCall(this, this));
    }

    /**
     * Flushes local tracking for the finished item, marks completion and saves, then either moves
     * on or tears the playlist and UI down.
     */
    private void onPlaybackCompleted() {
        this.resumeWhenReady = true;
        PlaylistItem currentItem = getCurrentItem();
        if (currentItem != null && !this.castActive) {
            PlayTrackingData playTrackingData = currentItem.playTrackingData;
            if (playTrackingData != null) {
                playTrackingData.trackPlayPosition(currentItem.lastPlayedPosition);
                currentItem.playTrackingData = null;
            }
        }
        setState(PlaybackState.PlaybackCompleted);
        updatePlayingFlag();
        updateNotificationArt(null);
        saveState();
        startMediaProgressService();
        // Any repeat mode also continues past the last item; playNext restarts the same item or
        // wraps to the first.
        if (hasNextItem() || this.repeatMode != RepeatMode.REPEAT_NONE) {
            playNext();
            return;
        }
        // No next item: clears the session, stops, empties the playlist and top bar, leaves the
        // foreground and closes an open media screen.
        this.keepAlive = false;
        updateMediaSession(null);
        stopAndClear();
        setPlaylist(null);
        TopBarController.clear();
        stopForegroundService();
        if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            TheChurchApp.getCurrentActivity().finish();
        }
    }

    /**
     * Creates tracking data on first use, then records the current position and stamps the time
     * for the five-minute interval.
     */
    private void trackPlayPosition(PlaylistItem playlistItem) {
        if (playlistItem.playTrackingData == null) {
            playlistItem.playTrackingData = new PlayTrackingData(playlistItem);
        }
        playlistItem.playTrackingData.trackPlayPosition(playlistItem.lastPlayedPosition);
        this.lastTrackedTime = System.currentTimeMillis();
    }

    /**
     * Duration is read before any early return so it is known even when preparation was canceled.
     */
    private void onPrepared() {
        Log.d("MediaPlayback", "onPrepared.  Media is ready for playback!");
        refreshDuration();
        if (this.prepareCanceled) {
            Log.d("MediaPlayback", "Prepare has been canceled");
            stopPlayback();
            this.prepareCanceled = false;
            return;
        }
        setState(PlaybackState.Prepared);
        // Starting here is what turns a prepared item into playback; without resumeWhenReady the
        // item stays Prepared.
        if (this.resumeWhenReady) {
            play();
        }
        updateInPictureInPicture();
    }

    /**
     * Persists per-app-key index, video mode and encoded playlist plus the global error count; the
     * playlist is saved only while the player is active and non-empty.
     */
    private void saveState() {
        this.savingState = true;
        this.lastSaveTime = System.currentTimeMillis();
        // The playlist itself is only persisted while playback is active
        boolean savePlaylist = isActive() && this.playlist.size() > 0;
        // An error count above 3 lets the save run even with an empty playlist, so the count is
        // still persisted.
        if (this.playlist.size() > 0 || hasTooManyErrors()) {
            String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
            PlaylistItem currentItem = getCurrentItem();
            if (currentItem != null && savePlaylist) {
                currentItem.saveState();
            }
            List list = savePlaylist ? this.playlist : null;
            // The list, or null when not saving it, is turned into JSON and stored as Base64;
            // getSavedPlaylist reverses both steps.
            String encodedPlaylist = Base64.encodeToString(PlaylistUtil.playlistToJson(list).getBytes(), Base64.DEFAULT);
            SharedPreferences.Editor edit = TheChurchApp.getPreferences().edit();
            // Keys are prefixed with the app key, for example "<appKey>_now_playing_playlist".
            // This keeps saved state separate per app instance.
            // An inactive player overwrites the saved index with -1 and stores the encoding of a
            // null list.
            edit.putInt(String.format("%s_now_playing_audio_track_index", appKey), savePlaylist ? this.playlistIndex : -1);
            edit.putBoolean(String.format("%s_media_playback_saved_state_requests_video", appKey), this.videoMode);
            edit.putString(String.format("%s_now_playing_playlist", appKey), encodedPlaylist);
            // This key has no app-key prefix, so one error count is shared across app instances.
            edit.putInt("AudioPlayerErrorCount", this.errorCount);
            edit.commit();
            if (currentItem != null) {
                PlaylistLibrary.saveSharingData("SharingDataAudioPlayer", currentItem.sharingData);
            }
        }
        this.savingState = false;
    }

    /**
     * Does nothing when no player exists; otherwise pauses with listener notification and reports
     * progress.
     */
    public static void pausePlayback() {
        if (instance != null) {
            instance.pauseInternal(true);
            instance.startMediaProgressService();
        }
    }

    /**
     * Stops the service only when it is connected, unbinds only when bound, and always clears the
     * lock-screen client.
     */
    private void releaseService() {
        if (this.service != null) {
            this.service.releaseAll();
            this.service.stopSelf();
        }
        if (this.serviceBound) {
            TheChurchApp.getAppContext().unbindService(instance.serviceConnection);
            this.serviceBound = false;
        }
        updateMediaSession(null);
    }

    /**
     * A real pause needs Started, Paused, or Prepared while casting; from any other state it can
     * only cancel a pending preparation.
     */
    private void pauseInternal(boolean notifyState) {
        if (this.playerState != PlaybackState.Started && this.playerState != PlaybackState.Paused && (this.playerState != PlaybackState.Prepared || !this.castActive)) {
            // Pausing while still preparing cancels the pending start
            if (isPreparingOrSeeking()) {
                this.prepareCanceled = true;
                this.resumeWhenReady = false;
                // While casting there is no ExoPlayer ready event, so onPrepared is called at once
                // and consumes the cancel flag by stopping.
                if (this.castActive) {
                    onPrepared();
                }
                updatePlaybackState(PlaybackState.Paused);
                sendServiceCommand(playNotificationIcon);
            }
            return;
        }
        this.resumeWhenReady = false;
        if (this.castActive) {
            CastHelper.pause();
        } else {
            this.exoPlayer.setPlayWhenReady(false);
        }
        if (notifyState) {
            setState(PlaybackState.Paused);
            this.stateBeforeSeek = this.playerState;
            saveState();
        } else {
            // The silent path leaves stateBeforeSeek, saved state and listeners untouched.
            this.playerState = PlaybackState.Paused;
        }
        updateInPictureInPicture();
        updatePlaybackState(PlaybackState.Paused);
        sendServiceCommand(playNotificationIcon);
    }

    /**
     * Stopped, Error and completion force false; locally the flag follows whether ExoPlayer
     * reports STATE_BUFFERING (2), and while casting it follows CastHelper's player state 4.
     * Observers are notified only on change.
     */
    private void updatePlayingFlag() {
        boolean wasPlaying = this.playing;
        if (this.playerState == PlaybackState.Error || this.playerState == PlaybackState.PlaybackCompleted || this.playerState == PlaybackState.Stopped) {
            this.playing = false;
        } else if (isLocalPlayback()) {
            int playbackState = getExoPlayer().getPlaybackState();
            boolean buffering = playbackState == 2;
            this.playing = buffering;
        } else {
            this.playing = CastHelper.getPlayerState() == 4;
        }
        if (wasPlaying != this.playing) {
            notifyChange();
        }
    }

    /**
     * Items downloaded into the app's external media folder need write permission; without it the
     * permission is requested and nothing is loaded.
     */
    private void loadCurrentItem() {
        PlaylistItem currentItem = getCurrentItem();
        if (currentItem != null) {
            if (currentItem.downloadedFilePath == null || !currentItem.downloadedFilePath.contains("/Android/data/lanmetra/media/") || TheChurchApp.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                boolean shouldPrepare;
                // No media for the requested mode: fall back to the other one
                if (getCurrentItem().getActiveMediaItem() == null) {
                    this.videoMode = !this.videoMode;
                }
                if (currentItem.sharingData == null && currentItem.downloadedFilePath != null) {
                    currentItem.sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(currentItem));
                }
                // Preparation is skipped only when casting, the device already has this item
                // loaded and no resume is pending; status callbacks then drive the state.
                if (!this.castActive || !isCastConnected() || this.resumeWhenReady) {
                    shouldPrepare = true;
                } else {
                    shouldPrepare = false;
                }
                if (shouldPrepare) {
                    updateMediaSession(currentItem);
                    updateNotificationArt(currentItem);
                    prepareCurrentItem();
                    return;
                }
                return;
            }
            TheChurchApp.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    /**
     * While casting the duration changes only once the device has the item loaded; locally it is
     * read from ExoPlayer and cast to int.
     */
    private void refreshDuration() {
        int previousDuration = this.durationMsec;
        if (this.castActive) {
            if (isCastConnected()) {
                this.durationMsec = CastHelper.getDuration();
            }
        } else {
            this.durationMsec = (int) this.exoPlayer.getDuration();
        }
        boolean wasLongItem = this.longItemPlaying;
        this.longItemPlaying = isLongItem();
        // The session and observers are updated only when the duration or the long-item flag
        // changed, since both feed the session metadata.
        if (previousDuration != this.durationMsec || wasLongItem != this.longItemPlaying) {
            updateMediaSessionState();
            notifyChange();
        }
    }

    /**
     * Each listener receives the call in HashMap iteration order, which is unspecified; after
     * releasePlayer the map is null and nothing is sent.
     */
    private void notifyListeners(ListenerCall listenerCall) {
        if (this.listeners != null) {
            for (Map.Entry entry : (Set<Map.Entry>) this.listeners.entrySet()) {
                listenerCall.dispatch((PlaybackListener) entry.getValue());
            }
        }
    }

    public int getPlaylistSize() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    public RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    /**
     * Returns 0 when nothing is stored and -1 when saveState ran while the player was inactive.
     */
    public int getSavedTrackIndex() {
        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        if (currentInstance == null) {
            return 0;
        }
        return TheChurchApp.getPreferences().getInt(String.format("%s_now_playing_audio_track_index", currentInstance.getAppKey()), 0);
    }

    /**
     * Accepts both the older XML form and the JSON form written by saveState, detected by
     * StringUtil.isXml.
     */
    public ArrayList getSavedPlaylist() {
        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        if (currentInstance == null) {
            return null;
        }
        ArrayList playlist = null;
        String encoded = TheChurchApp.getPreferences().getString(String.format("%s_now_playing_playlist", currentInstance.getAppKey()), null);
        if (encoded != null) {
            String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
            playlist = StringUtil.isXml(decoded) ? PlaylistUtil.deserializePlaylistFromLegacyXML(decoded) : PlaylistUtil.playlistFromJson(decoded);
        }
        return playlist;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    /**
     * Reads one item from the playlist preferences by key; a parse failure is logged and yields
     * null.
     */
    public PlaylistItem getSavedItem(String key) {
        SharedPreferences playlistPreferences = TheChurchApp.getPlaylistPreferences();
        PlaylistItem playlistItem = null;
        String json = playlistPreferences.getString(key, null);
        if (json != null) {
            Gson gson = PlaylistUtil.getGsonBuilderForPlaylist().registerTypeAdapterFactory(CommonTypeAdapters.playlistItemAdapter).create();
            try {
                playlistItem = (PlaylistItem) gson.fromJson(json, PlaylistItem.class);
            } catch (Exception e) {
                Log.e("MediaPlayback", "Error: " + e);
            }
        }
        return playlistItem;
    }

    public boolean getSavedVideoRequest() {
        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        if (currentInstance == null) {
            return false;
        }
        return TheChurchApp.getPreferences().getBoolean(String.format("%s_media_playback_saved_state_requests_video", currentInstance.getAppKey()), false);
    }

    public void clearSavedItem(String key) {
        if (StringUtil.isNotEmpty(key)) {
            SharedPreferences playlistPreferences = TheChurchApp.getPlaylistPreferences();
            if (playlistPreferences.contains(key)) {
                SharedPreferences.Editor edit = playlistPreferences.edit();
                edit.remove(key);
                edit.commit();
            }
        }
    }

    public SharingData getSharingData() {
        PlaylistItem currentItem = getCurrentItem();
        return currentItem != null ? currentItem.sharingData : null;
    }

    public void stopAndClear() {
        resetPlayback(true);
    }

    public float getPlaybackSpeed() {
        return this.playbackSpeed;
    }

    public PlaybackState getState() {
        return this.playerState;
    }

    /**
     * Ignored while seeking, preparing or started; plays directly from ready states, otherwise
     * loads and prepares the current item.
     */
    public void playOrResume() {
        if (!isBusy()) {
            if (isReadyToPlay()) {
                play();
            } else {
                loadCurrentItem();
            }
        }
    }

    /**
     * Checks the index of whichever order is in use; for example three items at playlistIndex 1
     * gives true and at 2 gives false.
     */
    public boolean hasNextItem() {
        return (this.shuffleEnabled && this.playlist.size() > this.shuffleIndex + 1) || (!this.shuffleEnabled && this.playlist.size() > this.playlistIndex + 1);
    }

    /**
     * ExoPlayer states: 2 is buffering, 3 ready and 4 ended; 1 (idle) falls to the default and is
     * ignored.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case 2:
                updatePlayingFlag();
                return;
            case 3:
                // Ready also fires after seeks and rebuffering, so onPrepared runs only while
                // still preparing.
                if (isPreparingOrSeeking()) {
                    onPrepared();
                }
                updatePlayingFlag();
                return;
            case 4:
                // Guards against handling the same end of media twice.
                if (this.playerState != PlaybackState.PlaybackCompleted) {
                    onPlaybackCompleted();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public boolean hasPreviousItem() {
        return (this.shuffleEnabled && this.shuffleIndex > 0) || (!this.shuffleEnabled && this.playlistIndex > 0);
    }

    public boolean hasSavedPlaylist() {
        List savedPlaylist = getSavedPlaylist();
        return savedPlaylist != null && savedPlaylist.size() > 0;
    }

    /**
     * Needs buffered data; reverse clamps at 0 and forward at the buffered end, and landing on
     * either bound ends the scan. For example position 5000, step 4000 and 60000 buffered seeks to
     * 9000.
     */
    public void scan(boolean reverse) {
        if (getBufferedMsec() > 0) {
            int step = computeScanStep();
            int position = getPosition();
            int bufferedMsec = getBufferedMsec();
            Log.i("MediaPlayback", "amount=" + step + ", position=" + position + ", reverse=" + reverse);
            position = reverse ? Math.max(position - step, 0) : Math.min(position + step, bufferedMsec);
            if (position > 0 && position < bufferedMsec) {
                seekTo(position);
            } else {
                endScan();
            }
            notifyListeners(new ScanCall(this, this));
        }
    }

    public void updateMediaSessionState() {
        if (this.mediaSession != null) {
            this.mediaSession.invalidate();
        }
    }

    /**
     * An unknown or zero duration seeks to Integer.MAX_VALUE, leaving ExoPlayer to clamp it to the
     * end.
     */
    public void playToEnd() {
        play();
        int durationMsec = getDurationMsec();
        if (durationMsec <= 0) {
            durationMsec = Integer.MAX_VALUE;
        }
        seekTo(durationMsec);
    }

    /**
     * keepAlive keeps the player counted as active even after completion or when idle.
     */
    public boolean isActive() {
        return this.playerState == PlaybackState.Error || this.playerState == PlaybackState.Seeking || this.playerState == PlaybackState.Prepared || this.playerState == PlaybackState.Preparing || this.playerState == PlaybackState.Paused || this.playerState == PlaybackState.Started || this.playerState == PlaybackState.Stopped || this.keepAlive;
    }

    /**
     * Negative positions and seeks from Idle, Stopped or Error are ignored; only the first seek of
     * a run records stateBeforeSeek and reports progress.
     */
    public void seekTo(int position) {
        if (position >= 0) {
            if (this.playerState == PlaybackState.Prepared || this.playerState == PlaybackState.Preparing || this.playerState == PlaybackState.Started || this.playerState == PlaybackState.Paused || this.playerState == PlaybackState.PlaybackCompleted || this.playerState == PlaybackState.Seeking) {
                if (this.playerState != PlaybackState.Seeking) {
                    this.stateBeforeSeek = this.playerState;
                    setState(PlaybackState.Seeking);
                    startMediaProgressService();
                }
                updateInPictureInPicture();
                this.pendingSeekPosition = position;
                if (this.castActive) {
                    CastHelper.seekTo(position);
                    return;
                }
                Log.d("MediaPlayback", "mediaPlayer.seekTo: " + position);
                this.exoPlayer.seekTo(position);
            }
        }
    }

    public boolean isServiceBound() {
        return this.serviceBound;
    }

    public void setMiniPlayerVisible(boolean visible) {
        this.miniPlayerVisible = visible;
        notifyChange();
    }

    public boolean hasAudioAndVideo() {
        PlaylistItem currentItem = getCurrentItem();
        // Needs both audio and video entries, and while casting the device must report capability
        // 1.
        return currentItem != null && currentItem.getAudioMediaItem() != null && currentItem.getVideoMediaItem() != null && (getInstance().isLocalPlayback() || CastHelper.hasCapability(1));
    }

    public void setFullscreenVisible(boolean visible) {
        this.fullscreenVisible = visible;
        notifyChange();
    }

    /**
     * Any track change is broadcast locally as a CAPTIONS event so the UI can refresh caption
     * options.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Intent intent = new Intent("playbackEvent");
        intent.putExtra("eventType", EventType.CAPTIONS);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    public boolean isPlayingFlag() {
        return this.playing;
    }

    public void setLoadingVisible(boolean visible) {
        this.loadingVisible = visible;
        notifyChange();
    }

    public boolean isDownloadedItem() {
        PlaylistItem currentItem = getInstance().getCurrentItem();
        MediaSet.MediaItem activeMediaItem = currentItem != null ? currentItem.getActiveMediaItem() : null;
        // True only for a downloadable active media entry whose URL reference is the same one the
        // item returns as its audio URL; the != compares references, not string content.
        if (activeMediaItem == null || !activeMediaItem.isDownloadable() || currentItem == null || currentItem.getAudioUrl() == null || currentItem.getAudioUrl() != activeMediaItem.url) {
            return false;
        }
        return true;
    }

    public boolean isCurrentItem(PlaylistItem playlistItem) {
        // With no active player and no saved playlist nothing counts as current, even if the item
        // matches.
        return (isActive() || hasSavedPlaylist()) && playlistItem != null && playlistItem.matches(getCurrentItem());
    }

    /**
     * These are the states where playOrResume does nothing and focus reports the player as in use.
     */
    public boolean isBusy() {
        return this.playerState == PlaybackState.Seeking || this.playerState == PlaybackState.Preparing || this.playerState == PlaybackState.Started;
    }

    /**
     * A broadcast item is live when its JSON status is the string live, and any malformed JSON
     * counts as not live; other items ask ExoPlayer whether the current window is live.
     */
    public boolean isLiveBroadcast() {
        boolean live;
        PlaylistItem currentItem = getCurrentItem();
        if (currentItem == null || currentItem.broadcast == null) {
            return isPreparedOrStarted() && this.exoPlayer != null && this.exoPlayer.isCurrentWindowLive();
        } else {
            try {
                live = "live".equals(currentItem.broadcast.getAsJsonObject().get("status").getAsJsonPrimitive().getAsString());
            } catch (Exception e) {
                live = false;
            }
            return live;
        }
    }

    public void setPlaybackBlocked(boolean blocked) {
        boolean wasBlocked = this.playbackBlocked;
        this.playbackBlocked = blocked;
        if (wasBlocked != this.playbackBlocked) {
            // Only a real change of the flag notifies the bound property.
            notifyPropertyChanged(11);
        }
    }

    /**
     * Passing the current list is a no-op; null or empty leaves an empty list with both indices
     * -1; otherwise indices restart at 0, errors reset and shuffle order starts as identity.
     */
    public void setPlaylist(List list) {
        if (list != this.playlist) {
            this.playlist = new ArrayList();
            if (list == null || list.isEmpty()) {
                this.playlistIndex = -1;
                this.shuffleIndex = -1;
                return;
            }
            this.playlist = list;
            this.errorCount = 0;
            this.playlistIndex = 0;
            this.shuffleIndex = 0;
            this.shuffleOrder = new ArrayList(this.playlist.size());
            for (int i = 0; i < this.playlist.size(); i++) {
                // The identity order is shuffled only by reshuffleQueue, for example after
                // syncPlaylistIndex or setShuffleEnabled.
                this.shuffleOrder.add(i, i);
            }
        }
    }

    @Override
    public void onFocusStateChanged(PlaybackState playbackState) {
        // Focus gains resume playback, a pause request pauses, and a stop request stops; other
        // states are ignored.
        switch (playbackState) {
            case Started:
                getInstance().playOrResume();
                return;
            case Paused:
                pausePlayback();
                return;
            case Stopped:
                stopPlayback();
                return;
            default:
                return;
        }
    }

    public boolean isCastConnected() {
        PlaylistItem currentItem = getCurrentItem();
        return currentItem != null && CastHelper.isLoaded(currentItem.getActiveMediaItemUrlString());
    }

    /**
     * Rewrites a saved item's position only if that item already exists under the key.
     */
    public void savePosition(String key, int position) {
        if (StringUtil.isNotEmpty(key)) {
            PlaylistItem savedItem = getSavedItem(key);
            if (savedItem != null) {
                savedItem.lastPlayedPosition = position;
                SharedPreferences.Editor edit = TheChurchApp.getPlaylistPreferences().edit();
                edit.putString(key, PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(savedItem));
                edit.commit();
            }
        }
    }

    @Override
    public boolean isLocalPlayback() {
        return !this.castActive;
    }

    public boolean isPlaybackBlocked() {
        return this.playbackBlocked;
    }

    /**
     * Reshuffles and persists only on a real change; turning shuffle off leaves shuffleOrder as it
     * was.
     */
    public void setShuffleEnabled(boolean enabled) {
        if (this.shuffleEnabled != enabled) {
            this.shuffleEnabled = enabled;
            reshuffleQueue();
            savePlaybackPrefs();
        }
    }

    @Override
    public boolean canCast() {
        return hasCastableSource();
    }

    public boolean canPictureInPicture() {
        // Picture-in-picture needs Android 9 or later per this check and video mode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && this.videoMode;
    }

    /**
     * Pitch stays at 1.0 while speed changes; the new speed is saved before it is applied to the
     * player.
     */
    public void setPlaybackSpeed(float speed) {
        if (this.playbackSpeed != speed) {
            this.playbackSpeed = speed;
            savePlaybackSpeed();
            getExoPlayer().setPlaybackParameters(new PlaybackParameters(this.playbackSpeed, 1.0f));
            notifyChange();
        }
    }

    @Override
    public void resume() {
        play();
    }

    public boolean isReadyToPlay() {
        return this.playerState == PlaybackState.Prepared || this.playerState == PlaybackState.Started || this.playerState == PlaybackState.Paused || this.playerState == PlaybackState.PlaybackCompleted;
    }

    /**
     * Repeating the current state is ignored, so listeners see each transition once.
     */
    public void setState(PlaybackState playbackState) {
        if (this.playerState != playbackState) {
            Log.d("MediaPlayback", "Notifying listeners of state change: " + this.playerState + "-->" + playbackState);
            this.playerState = playbackState;
            notifyListeners(new StateCall(this, playbackState));
            notifyChange();
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * Unlike onPlaybackCompleted it does not clear the lock-screen client or the top bar.
     */
    public void clearPlayback() {
        this.keepAlive = false;
        stopPlayback();
        stopAndClear();
        setPlaylist(null);
        stopForegroundService();
        if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            TheChurchApp.getCurrentActivity().finish();
        }
    }

    /**
     * A seek that began during preparation still counts as preparing until the player reports
     * ready.
     */
    public boolean isPreparingOrSeeking() {
        return this.playerState == PlaybackState.Preparing || (this.playerState == PlaybackState.Seeking && this.stateBeforeSeek == PlaybackState.Preparing);
    }

    public void setVideoVisible(boolean visible) {
        this.videoVisible = visible;
        notifyChange();
    }

    public void stopForegroundService() {
        if (this.service != null) {
            this.service.setForeground(false);
        }
    }

    public boolean isScanning() {
        return this.scanStartTime != 0;
    }

    public void openPlaylist(Context context) {
        PlaylistHandler.createHandlerForLoadedPlaylist().navigate(context);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // ExoPlaybackException types 0, 1 and 2 read the source, renderer and unexpected causes;
        // any other type keeps an empty reason.
        String reason = "";
        switch (error.type) {
            case 0:
                reason = error.getSourceException().getMessage();
                break;
            case 1:
                reason = error.getRendererException().getMessage();
                break;
            case 2:
                reason = error.getUnexpectedException().getMessage();
                break;
        }
        Log.e("MediaPlayback", "A media player error has occurred.\n\tError: " + error.type + "\n\tReason: " + reason);
        this.errorCount++;
        setState(PlaybackState.Error);
        updatePlayingFlag();
        // The fourth error in a row takes errorCount past 3 and shows an error instead of
        // retrying.
        if (hasTooManyErrors()) {
            InstanceResolver.showError(TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title));
            return;
        }
        // Retry the current item
        stopAndClear();
        loadCurrentItem();
    }

    /**
     * Clearing scanStartTime first lets handleSeekComplete run its full logic instead of skipping
     * it as a scan step.
     */
    public void endScan() {
        Log.d("MediaPlayback", "endScan");
        this.scanStartTime = 0;
        handleSeekComplete();
    }

    /**
     * Requires a prepared-or-later state and more than 60 s of duration, so 61000 ms qualifies but
     * 60000 ms does not. A live broadcast counts only when the player exists and its current
     * window is seekable.
     */
    public boolean isLongItem() {
        return (this.playerState == PlaybackState.Prepared || this.playerState == PlaybackState.Started || this.playerState == PlaybackState.Paused || this.playerState == PlaybackState.PlaybackCompleted || this.playerState == PlaybackState.Seeking) && this.durationMsec / 1000.0f > 60.0f && !(isLiveBroadcast() && (this.exoPlayer == null || !this.exoPlayer.isCurrentWindowSeekable()));
    }

    @Override
    public void onStatusChanged(int status, boolean completed) {
        if (hasCastableSource()) {
            switch (status) {
                case 1:
                    if (completed && CastHelper.getMediaStatus().getIdleReason() == 1) {
                        onPlaybackCompleted();
                        return;
                    }
                    return;
                case 2:
                case 4:
                    // Statuses 2 and 4 finish a pending preparation, pausing again unless a resume
                    // is pending, finish a seek, or else mark playback started and restart the
                    // progress loop.
                    if (this.playerState == PlaybackState.Preparing) {
                        onPrepared();
                        if (!this.resumeWhenReady) {
                            pausePlayback();
                        }
                    } else if (this.playerState == PlaybackState.Seeking) {
                        handleSeekComplete();
                    } else if (this.playerState != PlaybackState.Started) {
                        setState(PlaybackState.Started);
                        this.progressUpdater.run();
                    }
                    updatePlayingFlag();
                    return;
                // Status 3 finishes a seek or marks playback paused.
                case 3:
                    if (this.playerState == PlaybackState.Seeking) {
                        handleSeekComplete();
                    } else if (this.playerState != PlaybackState.Paused) {
                        setState(PlaybackState.Paused);
                    }
                    updatePlayingFlag();
                    return;
                default:
                    return;
            }
        }
    }

    public MediaPlaybackService getMediaService() {
        return this.service;
    }

    public boolean isSharingAvailable() {
        SharingData sharingData = getInstance().getSharingData();
        return sharingData != null && sharingData.isSaved();
    }

    public void play() {
        // Starting is allowed from Prepared, Paused and completion, and from Preparing only while
        // casting; each start clears the error count and requests audio focus.
        if (this.playerState == PlaybackState.Prepared || this.playerState == PlaybackState.Paused || this.playerState == PlaybackState.PlaybackCompleted || (this.playerState == PlaybackState.Preparing && this.castActive)) {
            this.errorCount = 0;
            this.focusManager.requestFocus();
            this.resumeWhenReady = true;
            if (this.castActive) {
                castPlayback();
            } else {
                startLocalPlayback();
            }
            updateInPictureInPicture();
            return;
        }
        Log.d("MediaPlayback", "Could not start from state = " + this.playerState);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Derives buffered time from duration and percentage; for example 120000 ms at 25 percent
     * gives 30000 ms, and an unknown duration of -1 gives 0.
     */
    public int getBufferedMsec() {
        return (int) (getDurationMsec() * (getBufferedPercent() / 100.0d));
    }

    public boolean isShuffleEnabled() {
        return this.shuffleEnabled;
    }

    /**
     * Only Idle, Prepared, Started, Paused and completion can count as playing; cast playback also
     * needs the device to have this item loaded, and local playback asks ExoPlayer.
     */
    public boolean isPlaying() {
        if (this.playerState == PlaybackState.Stopped) {
            return false;
        }
        if (this.playerState != PlaybackState.Idle && this.playerState != PlaybackState.Prepared && this.playerState != PlaybackState.Started && this.playerState != PlaybackState.Paused && this.playerState != PlaybackState.PlaybackCompleted) {
            return false;
        }
        if (this.castActive) {
            return this.playerState == PlaybackState.Started && isCastConnected();
        } else {
            return this.exoPlayer.isPlaying();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (getState() == PlaybackState.Seeking) {
            handleSeekComplete();
        }
    }

    public int getBufferedPercent() {
        // While casting the buffer is always reported as full, so scan limits use the whole
        // duration.
        return this.castActive ? 100 : this.bufferedPercent;
    }

    public boolean isCastPending() {
        // True for a seekable, long, non-live item that either has broadcast data or is in a
        // prepared-or-later state.
        boolean seekable = !isLiveBroadcast() && isLongItem();
        PlaylistItem currentItem = getCurrentItem();
        return seekable && ((currentItem != null && currentItem.broadcast != null) || isPreparedOrStarted());
    }

    public String getItemColorHex() {
        PlaylistItem currentItem = getCurrentItem();
        return currentItem == null ? null : currentItem.getActiveColorHex();
    }

    public boolean hasTooManyErrors() {
        // More than 3, so the fourth error in a row returns true.
        return this.errorCount > 3;
    }

    @Override
    public void onError() {
        setState(PlaybackState.Error);
        updatePlayingFlag();
        stopAndClear();
    }

    public String getAlbumArtSource() {
        PlaylistItem currentItem = getCurrentItem();
        return currentItem == null ? null : currentItem.getAlbumArtSource();
    }

    public void enterPictureInPicture(Context context) {
        // Only a media screen can enter picture-in-picture, and only when allowed and not blocked.
        if ((context instanceof MediaActivity) && canPictureInPicture() && !isPlaybackBlocked()) {
            PictureInPictureParams params = PipParamsFactory.create().build();
            ((MediaActivity) context).enterPictureInPictureMode(params);
        }
    }

    public PlaylistItem getCurrentItem() {
        // Resolves the entry through PlaylistLibrary.getItem, so the result may be a different
        // object from the one stored in the playlist.
        return (this.playlistIndex < 0 || this.playlistIndex >= this.playlist.size()) ? null : PlaylistLibrary.getItem((PlaylistItem) this.playlist.get(this.playlistIndex));
    }

    /**
     * Does nothing when both the new list and the current playlist are empty; otherwise saves the
     * current item first so its position survives the switch.
     */
    public void loadPlaylist(List items, int index, boolean videoMode) {
        if (StringUtil.hasItems(items) || StringUtil.hasItems(this.playlist)) {
            if (getCurrentItem() != null) {
                saveState();
            }
            // Without new items the current playlist is reloaded
            if (!StringUtil.hasItems(items)) {
                items = this.playlist;
                videoMode = this.videoMode;
            }
            Iterator it = items.iterator();
            while (it.hasNext()) {
                PlaylistItem playlistItem = (PlaylistItem) it.next();
                playlistItem.resetActiveMediaItem();
                if (playlistItem.media != null) {
                    final WeakReference ref = new WeakReference(this);
                    // Each media set asks this delegate whether to prefer it; it answers yes only
                    // while this controller still exists and plays locally.
                    playlistItem.media.preferenceDelegate = new PreferenceDelegate() {
                        @Override
                        public boolean prefers(MediaSet mediaSet) {
                            if (ref.get() == null || !((PlaybackController) ref.get()).isLocalPlayback()) {
                                return false;
                            }
                            return true;
                        }
                    };
                }
                if (playlistItem.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
                    playlistItem.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
                }
            }
            int resume = 0;
            // The index is clamped into the list; for example 7 with three items becomes 2 and -2
            // becomes 0.
            index = Math.min(Math.max(index, 0), items.size() - 1);
            // The same playlist with the same mode and index resumes instead of restarting; a
            // different list replaces the playlist and resets its indices.
            if (PlaylistUtil.comparePlaylist(this.playlist, items)) {
                if (this.videoMode == videoMode && this.playlistIndex == index) {
                    resume = 1;
                }
            } else {
                setPlaylist(items);
            }
            this.videoMode = videoMode;
            if (resume != 0) {
                playOrResume();
                return;
            }
            stopPlayback();
            this.playlistIndex = index;
            // With shuffle on, shuffleIndex is moved to where the chosen item sits in the shuffle
            // order.
            if (this.shuffleEnabled) {
                this.shuffleIndex = this.shuffleOrder.indexOf(index);
            }
            loadCurrentItem();
        }
    }

    public void stopPlayback() {
        // Only states with loaded or loading media are stopped; Idle, Error and End are left as
        // they are.
        if (this.playerState == PlaybackState.Started || this.playerState == PlaybackState.PlaybackCompleted || this.playerState == PlaybackState.PlaybackLocationChanged || this.playerState == PlaybackState.Paused || this.playerState == PlaybackState.Prepared || this.playerState == PlaybackState.Stopped || isPreparingOrSeeking()) {
            this.focusManager.abandonFocus();
            if (!this.castActive) {
                this.exoPlayer.stop();
            }
            setState(PlaybackState.Stopped);
            updatePlayingFlag();
            this.bufferedPercent = 0;
            this.durationMsec = -1;
            this.scanStartTime = 0;
            updatePlaybackState(PlaybackState.Stopped);
            sendServiceCommand(playNotificationIcon);
        }
    }

    @Override
    public void onVolumeChanged(float volume) {
        if (this.exoPlayer != null) {
            this.exoPlayer.setVolume(volume);
        }
    }

    public int getPosition() {
        // While seeking or scanning the pending target is returned; states with no playable media
        // return 0.
        if (this.playerState == PlaybackState.Seeking || isScanning()) {
            return this.pendingSeekPosition;
        }
        if (this.playerState == PlaybackState.Idle || this.playerState == PlaybackState.Prepared || this.playerState == PlaybackState.Started || this.playerState == PlaybackState.Paused || this.playerState == PlaybackState.Stopped || this.playerState == PlaybackState.PlaybackCompleted) {
            return this.castActive ? CastHelper.getPosition() : (int) this.exoPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public void toggleAudioVideo() {
        // Tells the React side about the switch, then reloads the same playlist and index in the
        // other mode.
        ReactPlatformBridge.Companion.sendEvent(TheChurchApp.getAppContext(), "toggleAudioVideoSwitch", new HashMap() {
        });
        loadPlaylist(this.playlist, this.playlistIndex, !this.videoMode);
    }

    public int getDurationMsec() {
        return this.durationMsec;
    }

    /**
     * Stops and cleans up only when the deleted item is the current local audio item playing from
     * that downloaded file; listeners are told about the deletion in all cases.
     */
    public void onItemDeleted(PlaylistItem playlistItem) {
        PlaylistItem currentItem = getCurrentItem();
        if (playlistItem.matches(currentItem) && this.mediaUrl != null && this.mediaUrl.equals(playlistItem.downloadedFilePath) && !this.castActive && !this.videoMode) {
            stopPlayback();
            // A playlist entry that is a different object from the resolved current item only
            // loses its offline data; otherwise playback and the playlist are cleared.
            int libraryCopy = this.playlist.get(this.playlistIndex) != currentItem ? 1 : 0;
            if (libraryCopy == 0) {
                stopAndClear();
            }
            saveState();
            if (libraryCopy != 0) {
                ((PlaylistItem) this.playlist.get(this.playlistIndex)).clearOfflineData();
            } else {
                setPlaylist(null);
            }
            TopBarController.clear();
        }
        notifyListeners(new ItemDeletedCall(this, playlistItem, this));
    }

    public void togglePlayPause() {
        // Ignored while preparing; each toggle records a play or pause tracking event at the
        // current position.
        if (!isPreparingOrSeeking()) {
            if (isPlaying()) {
                trackEvent("pause");
                // Streams without a known duration are stopped rather than paused
                if (getDurationMsec() < 0) {
                    stopPlayback();
                } else {
                    pausePlayback();
                }
            } else {
                trackEvent("play");
                if (isReadyToPlay()) {
                    play();
                } else {
                    loadCurrentItem();
                }
            }
        }
    }

    @Override
    public boolean isInUse() {
        return isBusy();
    }

    /**
     * Cycles none, all, one, then back to none, and persists each change.
     */
    public void cycleRepeatMode() {
        if (this.repeatMode == RepeatMode.REPEAT_NONE) {
            this.repeatMode = RepeatMode.REPEAT_ALL;
        } else if (this.repeatMode == RepeatMode.REPEAT_ALL) {
            this.repeatMode = RepeatMode.REPEAT_ONE;
        } else {
            this.repeatMode = RepeatMode.REPEAT_NONE;
        }
        savePlaybackPrefs();
    }

    /**
     * Events are recorded only for local playback and only when the item already has tracking
     * data.
     */
    public void trackEvent(String event) {
        if (!this.castActive) {
            PlaylistItem currentItem = getCurrentItem();
            long position = getPosition();
            if (!(currentItem == null || currentItem.playTrackingData == null)) {
                currentItem.playTrackingData.trackEvent(event, position);
            }
        }
    }

    public boolean isMiniPlayerVisible() {
        return this.miniPlayerVisible;
    }

    public boolean isFullscreenVisible() {
        return this.fullscreenVisible;
    }

    /**
     * Steps 15000 ms forward; seekTo rejects only negative targets, so a target past the end is
     * left to the player.
     */
    public void fastForward() {
        if (getCurrentItem() != null) {
            seekTo(getPosition() + 15000);
        }
    }

    public boolean isLoadingVisible() {
        return this.loadingVisible;
    }

    /**
     * Skipped during a scan; otherwise stores the item's position, clears the pending resume and
     * leaves Seeking, restarting playback when the seek interrupted playing or restored a saved
     * position.
     */
    public void handleSeekComplete() {
        if (!isScanning()) {
            // A seek to the saved position right after preparing
            boolean resumeFromSaved;
            // A restore is a seek made with a pending resume position while Preparing, Prepared or
            // Idle; it stores the saved position rather than the player's.
            if (this.pendingResumePosition > 0) {
                PlaybackState playbackState = this.stateBeforeSeek;
                resumeFromSaved = playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Prepared || playbackState == PlaybackState.Idle;
            } else {
                resumeFromSaved = false;
            }
            PlaylistItem currentItem = getCurrentItem();
            if (currentItem != null) {
                currentItem.lastPlayedPosition = resumeFromSaved ? this.pendingResumePosition : getPosition();
            }
            this.pendingResumePosition = -1;
            // A seek begun during preparation stays in Seeking here; onPrepared ends it when the
            // player reports ready.
            if (this.playerState == PlaybackState.Seeking && !isPreparingOrSeeking()) {
                PlaybackState previousState = this.stateBeforeSeek;
                // Paused is assigned first so play accepts the start; a restore without a pending
                // resume pauses instead when playing.
                if (previousState != this.playerState && (previousState == PlaybackState.Started || resumeFromSaved)) {
                    Log.d("MediaPlayback", "Seek complete! Restarting.");
                    this.playerState = PlaybackState.Paused;
                    if (resumeFromSaved && !this.resumeWhenReady) {
                        if (isPlaying()) {
                            pausePlayback();
                        }
                    } else {
                        play();
                    }
                } else if (previousState != PlaybackState.Idle) {
                    // Any other earlier state except Idle is restored as it was before the seek.
                    this.playerState = previousState;
                }
                startMediaProgressService();
            }
        }
        updateInPictureInPicture();
        notifyListeners(new SeekCompleteCall(this, this));
    }

    public void rewind() {
        if (getCurrentItem() != null) {
            // Steps 15000 ms back; for example at 10000 ms the target is -5000, which seekTo
            // ignores.
            seekTo(getPosition() - 15000);
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s\n\tPlaylist Count: %d\n\tCurrent Item Index: %d\n\tCurrent Item Duration: %d\n\tCurrent Item Position: %d\n\tBuffered Percent: %d\n\tState: %s", "MediaPlayback", this.playlist.size(), this.playlistIndex, this.durationMsec, getPosition(), this.bufferedPercent, this.playerState.toString());
    }

    @Override
    public void onConnectionChanged(boolean castConnected) {
        if (castConnected && isCastConnected()) {
            this.castActive = castConnected;
            resumeFromCast();
            return;
        }
        // Playback moves between local and cast device: stop and remember whether it was playing
        if (isReadyToPlay() && this.castActive != castConnected) {
            this.resumeWhenReady = isPlaying();
            this.playerState = PlaybackState.PlaybackLocationChanged;
            stopPlayback();
        }
        this.castActive = castConnected;
        if (getCurrentItem() != null) {
            getCurrentItem().resetActiveMediaItem();
        }
        // The item is reloaded after a disconnect, or after connecting when a resume is pending.
        if (!castConnected || this.resumeWhenReady) {
            loadCurrentItem();
        }
    }

    public boolean isInPictureInPicture() {
        return this.inPictureInPicture;
    }

    public MediaSessionWrapper getMediaSession() {
        return this.mediaSession;
    }

    public MediaSessionCompat.Token getSessionToken() {
        MediaSessionCompat mediaSessionCompat = this.mediaSession != null ? this.mediaSession.mediaSessionCompat : null;
        return mediaSessionCompat != null ? mediaSessionCompat.getSessionToken() : null;
    }

    public SimpleExoPlayer getExoPlayer() {
        return this.exoPlayer;
    }

    public void selectItem(int index) {
        // Selecting the current index does nothing; a new index stops playback and loads that
        // item.
        if (this.playlist != null && index != this.playlistIndex && index < getPlaylistSize()) {
            stopPlayback();
            this.playlistIndex = index;
            if (this.shuffleEnabled) {
                this.shuffleIndex = this.shuffleOrder.indexOf(index);
            }
            loadCurrentItem();
        }
    }

    public void updateInPictureInPicture() {
        // Set only while a media screen is shown, playing locally in video mode and busy; that
        // screen is told only when the value changes.
        boolean previous = this.inPictureInPicture;
        this.inPictureInPicture = (TheChurchApp.getCurrentActivity() instanceof MediaActivity) && !this.castActive && this.videoMode && isBusy();
        if (this.inPictureInPicture != previous && (TheChurchApp.getCurrentActivity() instanceof MediaActivity)) {
            ((MediaActivity) TheChurchApp.getCurrentActivity()).updatePictureInPictureState(this.inPictureInPicture);
        }
    }

    public List getPlaylist() {
        return this.playlist;
    }

    /**
     * Repeat-one reloads the same item, a next item advances both indices, and repeat-all wraps
     * both to 0; with shuffle on, playlistIndex is then taken from the shuffle order.
     */
    public void playNext() {
        int advance;
        if (this.repeatMode == RepeatMode.REPEAT_ONE) {
            stopPlayback();
            advance = 1;
        } else if (hasNextItem()) {
            stopPlayback();
            this.shuffleIndex++;
            this.playlistIndex++;
            advance = 1;
        } else if (this.repeatMode == RepeatMode.REPEAT_ALL) {
            stopPlayback();
            this.shuffleIndex = 0;
            this.playlistIndex = 0;
            advance = 1;
        } else {
            advance = 0;
        }
        if (advance != 0) {
            if (this.shuffleEnabled) {
                this.playlistIndex = (Integer) this.shuffleOrder.get(this.shuffleIndex);
            }
            // Each new item starts from 0 rather than its saved position.
            getCurrentItem().lastPlayedPosition = 0;
            loadCurrentItem();
        }
    }

    public int getPlaylistIndex() {
        return this.playlistIndex;
    }

    /**
     * Steps back in the order in use and restarts that item from 0.
     */
    public void playPrevious() {
        if (hasPreviousItem()) {
            stopPlayback();
            if (this.shuffleEnabled) {
                this.shuffleIndex--;
                this.playlistIndex = (Integer) this.shuffleOrder.get(this.shuffleIndex);
            } else {
                this.playlistIndex--;
            }
            getCurrentItem().lastPlayedPosition = 0;
            loadCurrentItem();
        }
    }

    /**
     * Keeps the current item first and shuffles the rest; for example order [0,1,2,3] at index 2
     * removes 2, shuffles to say [3,0,1] and prepends it to give [2,3,0,1].
     */
    public void reshuffleQueue() {
        if (this.playlist.size() <= 1 || this.playlistIndex < 0 || !this.shuffleEnabled) {
            return;
        }
        // Shuffle the remaining items and keep the current one first
        this.shuffleOrder.remove(Integer.valueOf(this.playlistIndex));
        Collections.shuffle(this.shuffleOrder);
        this.shuffleOrder.add(0, this.playlistIndex);
        this.shuffleIndex = 0;
    }

    public boolean isVideoVisible() {
        return this.videoVisible;
    }

    /**
     * Builds session metadata from the singleton: nothing for an empty timeline, duration only for
     * long items, plus art, title, subtitle and the audio URL as media ID.
     */
    private static class MediaMetadataProvider implements MediaSessionWrapper.MetadataSource {
        public MediaMetadataProvider() {
        }

        @Override
        public MediaMetadataCompat getMediaMetadata(Player player) {
            if (player.getCurrentTimeline().isEmpty()) {
                return null;
            }
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            if (PlaybackController.getInstance().isLongItem()) {
                builder.putLong("android.media.metadata.DURATION", PlaybackController.getInstance().getDurationMsec());
            }
            Bitmap bitmap = PlaybackController.getInstance().albumArt;
            if (bitmap != null) {
                builder.putBitmap("android.media.metadata.ALBUM_ART", bitmap);
                builder.putBitmap("android.media.metadata.DISPLAY_ICON", bitmap);
            }
            PlaylistItem item = PlaybackController.getInstance().getCurrentItem();
            if (item != null) {
                String text = item.title;
                if (text != null) {
                    builder.putString("android.media.metadata.TITLE", text);
                    builder.putString("android.media.metadata.DISPLAY_TITLE", text);
                }
                text = item.getSubtitle();
                if (text != null) {
                    builder.putString("android.media.metadata.DISPLAY_SUBTITLE", text);
                }
                builder.putString("android.media.metadata.MEDIA_ID", item.getAudioUrlString());
            }
            return builder.build();
        }
    }

    /**
     * Routes session controls through the controller: any play or pause request toggles, ignoring
     * the requested value, and seeks go through seekTo.
     */
    private static class SessionCallback extends DefaultControlDispatcher {
        public SessionCallback() {
        }

        @Override
        public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
            PlaybackController.getInstance().togglePlayPause();
            return true;
        }

        @Override
        public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
            PlaybackController.getInstance().seekTo((int) positionMs);
            return true;
        }
    }

    /**
     * Adds a 15-second rewind button to the media session that calls rewind.
     */
    private static class RewindActionProvider implements MediaSessionWrapper.CustomActionSource {
        @Override
        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
            return new PlaybackStateCompat.CustomAction.Builder("custom_action_rewind", "Rewind", R.drawable.button_playback_custom_action_rewind_15).build();
        }

        @Override
        public void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras) {
            PlaybackController.getInstance().rewind();
        }
    }

    /**
     * Adds a 15-second fast-forward button to the media session that calls fastForward.
     */
    private static class FastForwardActionProvider implements MediaSessionWrapper.CustomActionSource {
        @Override
        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
            return new PlaybackStateCompat.CustomAction.Builder("custom_action_fast_forward", "Fast forward", R.drawable.button_playback_custom_action_fastforward_15).build();
        }

        @Override
        public void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras) {
            PlaybackController.getInstance().fastForward();
        }
    }

    /**
     * Each notification is wrapped in a call object that notifyListeners runs once per registered
     * listener.
     */
    abstract class ListenerCall {
        public abstract void dispatch(PlaybackListener playbackListener);
    }

    public interface PlaybackListener {
        void onBufferedChanged(int percent);

        void onLocalAudioItemDeleted(PlaylistItem playlistItem, PlaybackController playbackController);

        void onPlayerStateChanged(PlaybackState playbackState);

        void onPositionChanged(PlaylistItem playlistItem, int position, int durationMsec);

        void onScan(PlaybackController playbackController);

        void onSeekComplete(PlaybackController playbackController);
    }

    public enum EventType {
        NONE,
        CAPTIONS
    }

    /**
     * cycleRepeatMode moves none to all to one, not in declaration order; names are persisted and
     * read back with valueOf.
     */
    public enum RepeatMode {
        REPEAT_NONE,
        REPEAT_ONE,
        REPEAT_ALL
    }
}
