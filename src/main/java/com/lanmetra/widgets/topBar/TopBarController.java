package com.lanmetra.widgets.topBar;

import android.app.Activity;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * The top bar of the current screen.
 */
public class TopBarController {
    /**
     * Refreshes the top bar: its title, title click, title view and visibility.
     */
    public static void clear() {
        Activity activity = TheChurchApp.getCurrentActivity();
        // A screen that is not a BaseActivity, or no current activity at all (null), is left as it
        // is.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).initializeToolbar();
        }
    }
}
