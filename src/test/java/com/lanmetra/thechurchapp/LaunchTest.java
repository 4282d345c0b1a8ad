/*
 * Starts MainActivity and checks that, once the app loads, the bottom bar shows the structure's
 * three tabs with their titles in order.
 */
package com.lanmetra.thechurchapp;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends AppTest {
    @Test
    public void bottomBarShowsTheStructuresTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = activity.findViewById(ui.R.id.bottom_tabbar);
        // The tabs appear only after the load finishes, so the test waits for them.
        waitFor(() -> tabs.getChildCount() == 3);
        assertEquals("Home", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Sermons", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Events", ((TextView) tabs.getChildAt(2)).getText().toString());
    }
}
