/*
 * Tests AppApi.loadApp against the local API server. Each test loads one or more app keys, waits
 * for the Recorder listener to hear a change or an error, then checks the requests the server
 * logged, the stored preferences and the resulting ApplicationInstance. An error is recorded as
 * the load context followed by the app key, such as "Setup demo", so one string comparison checks
 * both what failed and for which app. Because load waits only for the first listener call, tests
 * that check work done afterwards, such as session and push-token posts, wait on the server's logs
 * instead.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.api.AppApi;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemState;
import com.lanmetra.util.ApplicationInstance;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppLoadingTest extends AppTest {
    /** What the listener heard: "changed KEY" or "CONTEXT KEY", and the last error. */
    static class Recorder implements AppLoadListener {
        /**
         * Kept in call order, so the toString comparisons also prove that only one call arrived.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Overwritten by each error call, so it holds the latest one, and stays null when that
         * call passed no exception.
         */
        Exception error;

        @Override
        public void onAppInstanceChanged(ApplicationInstance instance) { events.add("changed " + instance.getAppKey()); }

        @Override
        public void onAppLoadError(ApplicationInstance instance, AppLoadContext context, Exception e) {
            // The context's string form comes first, giving entries such as "Setup demo" or
            // "Structure gone".
            events.add(context + " " + instance.getAppKey());
            error = e;
        }
    }

    /** Loads the app as MainActivity does and waits for the listener's first call. */
    private Recorder load(String appKey) {
        Recorder recorder = new Recorder();
        // A null key is accepted; setupFeedConfiguresTheInstance shows such a load reporting the
        // demo app.
        AppApi.getInstance().loadApp(app, appKey, recorder);
        // Returns at the first event; later listener calls can still append to the same Recorder.
        waitFor(() -> !recorder.events.isEmpty());
        return recorder;
    }

    /**
     * Counts exact matches of a "METHOD /path" entry over a snapshot of the server's request log.
     */
    private int count(String request) {
        int n = 0;
        for (String r : new ArrayList<>(server.requests)) {
            n += r.equals(request) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void setupFeedConfiguresTheInstance() {
        ApplicationInstance demo = ApplicationInstance.getInstance("demo");
        assertEquals("Example Congregation", demo.getTitle());
        // Both bars are switched off first, so the later check shows that the setup answer turned
        // them back on.
        demo.displayOptions.showTopBar = false;
        demo.displayOptions.showBottomBar = false;
        assertEquals("[changed demo]", load(null).events.toString());
        // A fresh load asks for a guest token before it fetches the setup feed.
        assertEquals(List.of("POST /guest_token", "GET /apps/demo/setup.json"), new ArrayList<>(server.requests).subList(0, 2));
        assertNotNull(demo.getGuestToken());
        assertEquals("Grace Chapel", demo.getTitle());
        assertEquals("6.10.11", demo.getConstant("app_version"));
        assertTrue(demo.displayOptions.showTopBar && demo.displayOptions.showBottomBar);
        assertEquals("#3F51B5", ApplicationInstance.getThemePalette().primary);
        assertEquals(0xFFE91E63, demo.getTintColor());
        // The setup answer leaves its manifest URL and hash as pending preferences whose keys end
        // with the app key.
        assertEquals(server.base() + "apps/demo/manifest.json", TheChurchApp.getPreferences().getString("pending_manifest_url_demo", null));
        assertEquals("5d41402a", TheChurchApp.getPreferences().getString("pending_manifest_hash_demo", null));
        assertEquals("Guest", demo.getAppUser().name);
        assertTrue(TheChurchApp.getPreferences().getString("auth_providers", "").contains("email"));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        // An activity is created before the triggers are dispatched, and the demo setup's triggers
        // show two toasts.
        demo.dispatchTriggers();
        assertEquals(2, ShadowToast.shownToastCount());
        activity.destroy();
    }

    @Test
    public void guestTokenIsRenewedAtMostThreeTimes() {
        // With tokens refused, every setup fetch fails; the loader stops after three token posts
        // and three fetches and reports a Setup error.
        server.acceptTokens = false;
        assertEquals("[Setup demo]", load("demo").events.toString());
        assertEquals(3, count("POST /guest_token"));
        assertEquals(3, count("GET /apps/demo/setup.json"));
        assertNull(ApplicationInstance.getInstance("demo").getGuestToken());
        // Each renewal attempt logs under the Analytics tag, and the third log names the too many
        // attempts case.
        assertEquals(3, ShadowLog.getLogsForTag("Analytics").size());
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(2).msg.contains("Too many token refresh attempts"));

        server.acceptTokens = true;
        server.requests.clear();
        // A saved token lets the load skip the token post at first; the server refuses that token,
        // so one renewal and a retried fetch follow.
        TheChurchApp.getPreferences().edit().putString("guest_token", "expired").commit();
        assertEquals("[changed youth]", load("youth").events.toString());
        assertEquals(List.of("GET /apps/youth/setup.json", "POST /guest_token", "GET /apps/youth/setup.json"), new ArrayList<>(server.requests).subList(0, 3));
    }

    @Test
    public void setupFailuresAreSetupErrors() throws Exception {
        // A setup answer without structure_url, one that is not valid JSON, and the "missing" app
        // each fail at Setup, the last with no exception attached.
        Recorder recorder = load("nostructure");
        assertEquals("[Setup nostructure]", recorder.events.toString());
        assertTrue(recorder.error.getMessage().contains("structure_url"));
        recorder = load("malformed");
        assertEquals("[Setup malformed]", recorder.events.toString());
        assertTrue(recorder.error instanceof JSONException);
        recorder = load("missing");
        assertEquals("[Setup missing]", recorder.events.toString());
        assertNull(recorder.error);

        // Offline, a cached setup answer is used (without its cache manifest); an uncached one fails.
        load("demo");
        // Removing the pending manifest lets the test show that the offline reload does not write
        // it back.
        TheChurchApp.getPreferences().edit().remove("pending_manifest_url_demo").commit();
        // Nulling the field makes the next test's startApp start a new server.
        server.stop();
        server = null;
        // Offline, setup succeeds from the cached answer, so the failure moves to the Structure
        // step.
        assertEquals("[Structure demo]", load("demo").events.toString());
        assertEquals("Grace Chapel", ApplicationInstance.getInstance("demo").getTitle());
        assertNull(TheChurchApp.getPreferences().getString("pending_manifest_url_demo", null));
        // An app never loaded before has no cached answer, so it fails at Setup with an
        // IOException.
        recorder = load("offline");
        assertEquals("[Setup offline]", recorder.events.toString());
        assertTrue(recorder.error instanceof IOException);
    }

    @Test
    public void sessionGivesIdAndRegistersOnce() {
        ApplicationInstance demo = ApplicationInstance.getInstance("demo");
        load("demo");
        // Push token, device and metrics posts arrive after the listener's first call, so the test
        // waits until exactly these three paths have bodies logged.
        waitFor(() -> server.posts.keySet().equals(Set.of("/push_tokens", "/devices", "/metrics")));
        String session = demo.getSessionId();
        assertNotNull(session);
        assertEquals(List.of(1, 1, 1), List.of(count("POST /sessions"), count("POST /push_tokens"), count("POST /devices")));
        String token = TheChurchApp.getPreferences().getString("push_token", null);
        // The push token body pairs the token saved in preferences with the app key.
        assertEquals("{\"token\":\"" + token + "\",\"app_key\":\"demo\"}", server.posts.get("/push_tokens").get(0));
        assertTrue(server.posts.get("/devices").get(0).startsWith("{\"app_key\":\"demo\",\"device\":"));
        // A second load starts a new session and posts metrics again, while push token and device
        // registration are not repeated.
        load("demo");
        waitFor(() -> count("POST /metrics") == 2);
        assertNotEquals(session, demo.getSessionId());
        assertEquals(List.of(2, 1, 1), List.of(count("POST /sessions"), count("POST /push_tokens"), count("POST /devices")));

        // A refused session keeps the last one and reports nothing.
        server.delays.put("/sessions", 1000);
        // With the session reply held back one second, refusing tokens right after the load makes
        // that session request fail.
        Recorder recorder = load("demo");
        server.acceptTokens = false;
        // Waits 1.5 s, past the delay, so any late error event or metrics post would have been
        // recorded.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("[changed demo]", recorder.events.toString());
        // Metrics stay at two, so the refused session sent none.
        assertEquals(2, count("POST /metrics"));
        assertNotNull(demo.getSessionId());
    }

    @Test
    public void jsonAndXmlStructuresAreInstalled() {
        ApplicationInstance demo = ApplicationInstance.getInstance("demo");
        load("demo");
        // The demo structure gives three tabs, and its first tab's handler lists two items.
        assertEquals(List.of("Home", "Sermons", "Events"), titles(demo.getStructure().getNavigationItems()));
        assertEquals(List.of("Welcome", "Plan a visit"), demo.getStructure().getNavigationItems().get(0).getNavigationHandler().getItemTitles());
        // The youth app's structure is read the same way, into two tabs whose first handler lists
        // one item.
        assertEquals("[changed youth]", load("youth").events.toString());
        List<NavigationItem> youth = ApplicationInstance.getInstance("youth").getStructure().getNavigationItems();
        assertEquals(List.of("News", "Groups"), titles(youth));
        assertEquals(List.of("Camp signup"), youth.get(0).getNavigationHandler().getItemTitles());
        // A structure that fails to parse is reported as a Structure error, and the instance is
        // left without one.
        assertEquals("[Structure badstructure]", load("badstructure").events.toString());
        assertFalse(ApplicationInstance.getInstance("badstructure").hasStructure());
        // A structure that fails to parse on a reload leaves the loaded one in place.
        ReflectionHelpers.setField(ApplicationInstance.getInstance("badstructure"), "structure", demo.getStructure());
        assertEquals("[Structure badstructure]", load("badstructure").events.toString());
        assertSame(demo.getStructure(), ApplicationInstance.getInstance("badstructure").getStructure());
        // The "gone" app also fails at the Structure step.
        assertEquals("[Structure gone]", load("gone").events.toString());
    }

    /**
     * Collects each item's title in order, for list comparisons.
     */
    private static List<String> titles(List<NavigationItem> items) {
        List<String> titles = new ArrayList<>();
        for (NavigationItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void subAppLoadingScreenShowsItsLoadingState() {
        // The root activity loads first, and the launch waits until its constants give a states
        // URL for youth.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ApplicationInstance.getRootInstance().getAppStatesUrl("youth") != null);
        // Holding youth's setup for a second keeps the loading screen up long enough to check it.
        server.delays.put("/apps/youth/setup.json", 1000);
        MainActivity.launchApp("youth", app, Intent.FLAG_ACTIVITY_NEW_TASK);
        // Robolectric does not start activities itself, so the intent that launchApp sent is built
        // into a SubAppMainActivity here.
        ActivityController<SubAppMainActivity> controller = Robolectric.buildActivity(SubAppMainActivity.class, shadowOf(app).getNextStartedActivity())
                .create().start().postCreate(null).resume();
        waitFor(() -> {
            TextView text = controller.get().findViewById(ui.R.id.loading_text_view);
            return text != null && text.getText().toString().equals("Youth Ministry");
        });
        // The loading state's navigation item carries images for the loading screen.
        assertNotNull(ApplicationInstance.getInstance("youth").states.getNavigationItemForState(NavigationItemState.LOADING).getImages());
        // The activity is made visible before the test waits for youth's two tabs.
        controller.visible();
        waitFor(() -> {
            ViewGroup tabs = controller.get().findViewById(ui.R.id.bottom_tabbar);
            return tabs != null && tabs.getChildCount() == 2;
        });
    }

    @Test
    public void queriesAnswerFromTheConstants() {
        // No palette exists until a setup feed has loaded.
        assertNull(ApplicationInstance.getThemePalette());
        ApplicationInstance demo = ApplicationInstance.getInstance("demo");
        assertNull(ApplicationInstance.getInstance("youth").getTitle());
        load("demo");
        load("youth");
        // youth loaded last, so it is the current instance.
        ApplicationInstance youth = ApplicationInstance.getCurrentInstance();
        // demo's constants turn on default app, chat and search, and youth's leave all three off.
        assertEquals(List.of(true, true, true), List.of(demo.isDefaultApp(), demo.isChatEnabled(), demo.isSearchEnabled()));
        assertEquals(List.of(false, false, false), List.of(youth.isDefaultApp(), youth.isChatEnabled(), youth.isSearchEnabled()));
        assertEquals(server.base() + "push_tokens", demo.getPushTokenUrl());
        // youth's constants give neither the push token URL nor a states URL, so both queries
        // answer null.
        assertNull(youth.getPushTokenUrl());
        assertEquals(server.base() + "states/YOUTH.json", demo.getAppStatesUrl("youth"));
        assertNull(youth.getAppStatesUrl("youth"));

        List<Integer> changes = new ArrayList<>();
        youth.connectionBarData.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) { changes.add(propertyId); }
        });
        // One call that sets visibility, expansion, expandability and text fires a single callback
        // with property id 0, the data binding id for all properties.
        youth.showConnectionBar(true, true, false, "Offline");
        assertEquals(List.of(0), changes);
        assertTrue(youth.connectionBarData.isVisible() && youth.connectionBarData.isExpanded() && !youth.connectionBarData.isExpandable());
        assertEquals("Offline", youth.connectionBarData.getText());

        // An activity whose intent names demo makes demo the theming instance while it lives; once
        // it is destroyed, theming falls back to the current instance, youth.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("appKey", "demo")).create();
        assertEquals(demo, ApplicationInstance.getInstanceForTheming());
        activity.destroy();
        assertEquals(youth, ApplicationInstance.getInstanceForTheming());
    }
}
