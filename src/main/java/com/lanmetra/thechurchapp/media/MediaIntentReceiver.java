/*
 * Turns media button broadcasts into calls on the shared playback controller, including the
 * play/pause button of the playback notification.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons (headset, lock screen) for the player.
 */
public class MediaIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the press is handled; without this check, the matching key-up would run each action
        // a second time.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        PlaybackController controller = PlaybackController.getInstance();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // A single-button headset sends the hook key, which toggles like play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                controller.togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                controller.playOrResume();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                PlaybackController.pausePlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                controller.playNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                controller.playPrevious();
                break;
            // Any other key, such as stop, is ignored.
            default:
                break;
        }
    }
}
