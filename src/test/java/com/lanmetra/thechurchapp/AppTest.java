package com.lanmetra.thechurchapp;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;

import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the API server stand-in on the api_base_url setting's port, an empty app
 * stack, and the playback service bound as Android binds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server serves every test; a test that nulls it gets a new one.
     */
    protected static ApiServer server;
    protected TheChurchApp app;

    @Before
    public void startApp() {
        app = (TheChurchApp) RuntimeEnvironment.getApplication();
        if (server == null) {
            // Listens on the port of api_base_url, so the app's requests reach it.
            server = ApiServer.start(Uri.parse(app.getString(ui.R.string.api_base_url)).getPort());
        }
        // Recorded traffic, delays and token refusal are reset for each test.
        server.requests.clear();
        server.posts.clear();
        server.delays.clear();
        server.acceptTokens = true;
        ApplicationInstance.removeSavedAppStack();
        // Pops until none are left, so each test starts with no app instance.
        while (ApplicationInstance.getInstanceCount() > 0) {
            ApplicationInstance.popInstance();
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                Robolectric.setupService(MediaPlaybackService.class).onBind(null));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Checked before each sleep, so a condition that already holds returns without idling the
        // looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Work posted to the main thread runs only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
