package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

/**
 * The full-screen video player. The video itself is drawn by the player.
 */
public class MediaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View surface = new View(this);
        // Black behind the player's video.
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }

    /**
     * While local video plays here, leaving the screen enters picture-in-picture by itself.
     */
    public void updatePictureInPictureState(boolean active) {
        // Auto-enter exists from Android 12 on; earlier versions get no automatic
        // picture-in-picture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setPictureInPictureParams(PipParamsFactory.create().setAutoEnterEnabled(active).build());
        }
    }
}
