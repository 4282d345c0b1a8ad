/*
 * Runs as a started and bound foreground service whose notification mirrors the playback
 * controller's current item, album art and media session. onStartCommand must come first: it sets
 * the foreground flag, and until that flag is set refreshNotification and dispatchCommand post
 * nothing. releaseAll clears the flag again. The notification's button sends a play/pause key
 * event to MediaIntentReceiver, which drives the controller.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.IBinder;
import android.view.KeyEvent;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

/**
 * Keeps playback going in the foreground, with a notification of the current item: its title, its
 * album art and a play/pause button.
 */
public class MediaPlaybackService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private final IBinder binder = new LocalBinder();
    /**
     * Starts as the play icon, so the first notification offers Play.
     */
    private int playPauseIcon = PlaybackController.playNotificationIcon;
    private boolean foreground;

    public class LocalBinder extends Binder {
        public MediaPlaybackService getService() { return MediaPlaybackService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        foreground = true;
        startForeground(NOTIFICATION_ID, buildNotification());
        // With START_NOT_STICKY, the system does not recreate the service after killing it until
        // something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Takes the icon of the play/pause button: pause while playing, play otherwise.
     */
    public void dispatchCommand(int icon) {
        playPauseIcon = icon;
        refreshNotification();
    }

    /**
     * Without playback going on (the play icon, or an item that completed) the service leaves the
     * foreground and keeps its notification.
     */
    public void refreshNotification() {
        if (foreground) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
            if (playPauseIcon == PlaybackController.playNotificationIcon || !PlaybackController.getInstance().isBusy()) {
                // STOP_FOREGROUND_DETACH leaves the notification just posted in place, but no
                // longer tied to the service, so the user can swipe it away.
                stopForeground(STOP_FOREGROUND_DETACH);
            }
        }
    }

    public void releaseAll() {
        foreground = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created on each build so it exists before notify; creating it again with
        // the same id does not add a second channel.
        manager.createNotificationChannel(new NotificationChannel("playback", "Playback", NotificationManager.IMPORTANCE_LOW));
        PlaybackController controller = PlaybackController.getInstance();
        PlaylistItem item = controller.getCurrentItem();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(this, MediaIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across rebuilds. From
        // Android 12 a mutability flag such as FLAG_IMMUTABLE must be given.
        PendingIntent toggle = PendingIntent.getBroadcast(this, 0, button, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Index 0 is the single play/pause action, so it stays visible in the collapsed view.
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(0);
        if (controller.getSessionToken() != null) {
            // Linking the session lets the system media controls follow the controller's session.
            style.setMediaSession((MediaSession.Token) controller.getSessionToken().getToken());
        }
        return new Notification.Builder(this, "playback")
                .setSmallIcon(playPauseIcon)
                .setContentTitle(item != null ? item.title : null)
                .setContentText(item != null ? item.getSubtitle() : null)
                .setLargeIcon(controller.albumArt)
                .addAction(new Notification.Action.Builder(null, playPauseIcon == PlaybackController.pauseNotificationIcon ? "Pause" : "Play", toggle).build())
                .setStyle(style)
                .build();
    }
}
