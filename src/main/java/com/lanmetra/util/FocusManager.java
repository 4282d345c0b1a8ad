/*
 * Requests and tracks audio focus for local playback and turns focus changes into playback states
 * for one listener. The owner decides whether focus is needed (isLocalPlayback) and whether a
 * short loss matters (isInUse). register and setOwner must both be called before requestFocus or
 * any focus change. A permanent loss reports Stopped. Any other loss while the owner is in use
 * reports Paused and arranges a resume on the next gain.
 */
package com.lanmetra.util;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Audio focus for local playback: a loss pauses or stops the owner, and the end of a short loss
 * resumes it.
 */
public class FocusManager implements AudioManager.OnAudioFocusChangeListener {
    public boolean focusHeld;
    public boolean focusRequested;
    private Listener listener;
    private Owner owner;
    private boolean resumeOnGain;
    private AudioFocusRequest request;

    public interface Listener {
        void onFocusStateChanged(PlaybackState playbackState);
    }

    public interface Owner {
        boolean isLocalPlayback();

        boolean canCast();

        void resume();

        boolean isInUse();
    }

    public void register(Listener listener) { this.listener = listener; }

    public void setOwner(Owner owner) { this.owner = owner; }

    /**
     * Only local playback needs the focus.
     */
    public void requestFocus() {
        if (focusHeld || !owner.isLocalPlayback()) {
            return;
        }
        // focusRequested stays true after the call only when the request was not granted.
        focusRequested = true;
        request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()).build();
        focusHeld = audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        focusRequested = !focusHeld;
    }

    public void abandonFocus() {
        // request is null until the first requestFocus. The flags are cleared even then.
        if (request != null) {
            audioManager().abandonAudioFocusRequest(request);
        }
        focusHeld = false;
        focusRequested = false;
    }

    @Override
    public void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            focusHeld = true;
            if (resumeOnGain) {
                resumeOnGain = false;
                owner.resume();
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            focusHeld = false;
            listener.onFocusStateChanged(PlaybackState.Stopped);
        } else if (owner.isInUse()) {
            resumeOnGain = true;
            listener.onFocusStateChanged(PlaybackState.Paused);
        }
    }

    private static AudioManager audioManager() { return TheChurchApp.getAppContext().getSystemService(AudioManager.class); }
}
