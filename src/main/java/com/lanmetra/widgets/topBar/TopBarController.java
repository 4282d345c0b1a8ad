package com.lanmetra.widgets.topBar;

import android.app.Activity;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * The top bar of the current screen.
 */
public class TopBarController {
    /**
     * Builds the top bar again, without what playback had put in it.
     */
    public static void clear() {
        Activity activity = TheChurchApp.getCurrentActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).initializeToolbar();
        }
    }
}
