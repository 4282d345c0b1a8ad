/*
 * Drives MainActivity through the main screen's behaviour: holding the first frame until tabs
 * exist, queued and direct navigations, sub-app loading screens, load-error placeholder tabs,
 * forwarding of keys, permission results and title clicks to the selected tab, recreation, and the
 * layout and colours of the bars. Helpers build handlers from JSON, read the bottom tab bar,
 * return the text of the current fragment's first child, and record local broadcasts into events.
 * useTabs swaps the current structure's items and reloads the instance, so a test can install
 * handlers it builds itself. Most tests start from loaded, which runs the full activity lifecycle
 * and waits for the first tabs.
 */
package com.lanmetra.thechurchapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.topBar.LoadingView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
    /** The configuration of the stand-in's second tab, "Sermons". */
    private static final String SERMONS = "{\"type\":\"list\",\"items\":[{\"title\":\"Sunday service\"}]}";
    /**
     * Broadcast intents caught by listen, in arrival order; JUnit gives each test a new instance,
     * so the list starts empty.
     */
    private final List<Intent> events = new ArrayList<>();

    /**
     * Builds a handler through the factory from a type and a JSON config string.
     */
    private static NavigationHandler handler(String type, String config) {
        return NavigationHandler.CreateHandler(type, JsonParser.parseString(config).getAsJsonObject());
    }

    private static ViewGroup tabs(MainActivity activity) { return activity.findViewById(ui.R.id.bottom_tabbar); }

    /**
     * setup runs create through resume and visible; the method then waits until at least one tab
     * exists.
     */
    private static MainActivity loaded(ActivityController<? extends MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        waitFor(() -> tabs(activity).getChildCount() > 0);
        return activity;
    }

    /**
     * Expects the current fragment's view to be a ViewGroup whose first child is a TextView; the
     * casts throw otherwise.
     */
    private static String shown(MainActivity activity) {
        return ((TextView) ((ViewGroup) activity.getCurrentFragment().getView()).getChildAt(0)).getText().toString();
    }

    /**
     * Each action gets its own receiver on the activity's LocalBroadcastManager, and every
     * receiver adds to events.
     */
    private void listen(MainActivity activity, String... actions) {
        for (String action : actions) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) { events.add(intent); }
            }, new IntentFilter(action));
        }
    }

    /**
     * Replaces the current app's tabs by the given handlers and rebuilds the screen.
     */
    private static void useTabs(MainActivity activity, NavigationHandler... handlers) {
        // Edits the current instance's structure in place, then reloads the instance so the tab
        // bar and fragments are rebuilt from it.
        ApplicationStructure structure = ApplicationInstance.getCurrentInstance().getStructure();
        List<NavigationItem> items = new ArrayList<>();
        for (NavigationHandler handler : handlers) {
            NavigationItem item = new NavigationItem();
            item.setNavigationHandler(handler);
            items.add(item);
        }
        structure.setNavigationItems(items);
        activity.loadApplicationInstance(ApplicationInstance.getCurrentInstance());
    }

    @Test
    public void startHoldsTheFrameThenShowsTabsAndHandlesQueuedNavigations() {
        // A navigation queued before the activity starts is handled once the tabs exist.
        TheChurchApp.pendingNavigations.add(handler("list", SERMONS));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        MainActivity activity = controller.get();
        View content = activity.findViewById(android.R.id.content);
        // True means the pending draw is cancelled, so the first frame is held while the app
        // loads.
        assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());
        controller.visible();
        waitFor(() -> tabs(activity).getChildCount() == 3);
        // False once the tabs exist, so drawing goes ahead.
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
        ViewGroup title = activity.findViewById(ui.R.id.react_container_for_title_view);
        // At this point the title container's first child is still a LoadingView.
        assertTrue(title.getChildAt(0) instanceof LoadingView);
        // The queued Sermons handler selected the second tab, and the queue was emptied.
        assertTrue(tabs(activity).getChildAt(1).isSelected());
        assertTrue(TheChurchApp.pendingNavigations.isEmpty());
    }

    @Test
    public void subAppShowsItsLoadingScreenThenItsTabsAndCancelRestoresTheStack() {
        MainActivity root = loaded(Robolectric.buildActivity(MainActivity.class));
        // Launching demo starts a plain MainActivity, while the youth launches below start a
        // SubAppMainActivity.
        MainActivity.launchApp("demo", root, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        // youth's setup is held 1.5 s so the loading screen is still showing when it is checked.
        server.delays.put("/apps/youth/setup.json", 1500);
        // The first pass cancels the loading screen; the second lets the load finish.
        for (int i = 0; i < 2; i++) {
            MainActivity.launchApp("youth", root, 0);
            Intent intent = shadowOf(root).getNextStartedActivity();
            assertEquals(SubAppMainActivity.class.getName(), intent.getComponent().getClassName());
            MainActivity sub = Robolectric.buildActivity(SubAppMainActivity.class, intent).create().start().postCreate(null).resume().get();
            waitFor(() -> sub.findViewById(ui.R.id.loading_image_view_container).getVisibility() == View.VISIBLE);
            assertNotNull(((ImageView) sub.findViewById(ui.R.id.loading_image_view)).getDrawable());
            assertEquals("Youth Ministry", ((TextView) sub.findViewById(ui.R.id.loading_text_view)).getText().toString());
            if (i == 0) {
                sub.findViewById(ui.R.id.loading_cancel_button).performClick();
                // Cancel makes the root instance current again and finishes the sub activity.
                assertSame(ApplicationInstance.getRootInstance(), ApplicationInstance.getCurrentInstance());
                assertTrue(sub.isFinishing());
            } else {
                waitFor(() -> tabs(sub) != null && tabs(sub).getChildCount() == 2);
                assertEquals("Groups", ((TextView) tabs(sub).getChildAt(1)).getText().toString());
            }
        }
    }

    @Test
    public void navigationSelectsATabOpensAHandlerOrShowsTheErrorAndLoadsInstances() {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        assertEquals("Welcome", shown(activity));
        // A handler whose config matches the Sermons tab selects that tab instead of opening a new
        // screen.
        activity.navigateToTarget(handler("list", SERMONS));
        assertTrue(tabs(activity).getChildAt(1).isSelected());
        assertEquals("Sunday service", shown(activity));
        // A handler matching no tab opens a fragment over the whole content view, and that
        // fragment carries a sapTimestamp argument.
        activity.navigateToTarget(handler("list", "{\"items\":[]}"));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getArguments().getString("sapTimestamp"));
        // A video handler with an empty config shows the content-unavailable toast.
        activity.navigateToTarget(handler("video", "{}"));
        assertEquals(activity.getString(ui.R.string.error_content_is_unavailable), ShadowToast.getTextOfLatestToast());
        Fragment before = activity.getCurrentFragment();
        int requests = server.requests.size();
        // Reloading the current instance rebuilds the fragments but sends no requests.
        activity.loadApplicationInstance(ApplicationInstance.getCurrentInstance());
        assertNotSame(before, activity.getCurrentFragment());
        assertEquals(requests, server.requests.size());
        // Loading another instance fetches it and shows its two tabs.
        activity.loadApplicationInstance(ApplicationInstance.getInstance("youth"));
        waitFor(() -> tabs(activity).getChildCount() == 2);
    }

    @Test
    public void loadErrorsNotSkippedShowFourPlaceholderTabs() {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        ApplicationInstance demo = ApplicationInstance.getCurrentInstance();
        // A Structure error for the instance already loaded keeps its three tabs.
        activity.onAppLoadError(demo, AppLoadContext.Structure, null);
        assertEquals(3, tabs(activity).getChildCount());
        // With tokens refused, a new activity's load fails, and that activity ends up with four
        // placeholder tabs.
        server.acceptTokens = false;
        MainActivity failed = loaded(Robolectric.buildActivity(MainActivity.class));
        waitFor(() -> tabs(failed).getChildCount() == 4);
        ApplicationInstance.popInstance();
        ApplicationInstance fresh = ApplicationInstance.getInstance("demo");
        // For a fresh demo instance, a Setup error leaves the tabs as they are, while the
        // Structure error below replaces them with four placeholders.
        activity.onAppLoadError(fresh, AppLoadContext.Setup, null);
        assertEquals(3, tabs(activity).getChildCount());
        activity.onAppLoadError(fresh, AppLoadContext.Structure, null);
        assertEquals(4, tabs(activity).getChildCount());
    }

    /**
     * Claims every back key and records the last permission request code, so the test can tell
     * which fragment received them.
     */
    public static class ProbeFragment extends HandlerFragment {
        int permissionRequest;

        @Override
        public boolean onBackKeyPressed() { return true; }

        @Override
        public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { permissionRequest = requestCode; }
    }

    @Test
    public void keysPermissionsAndTitleClicksGoToTheSelectedTab() {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        listen(activity, "keyEvent", "actionItemClicked");
        ProbeFragment probe = new ProbeFragment();
        // The second tab's handler returns the probe, so selecting that tab makes the probe the
        // current fragment.
        useTabs(activity, handler("react", "{}"), new NavigationHandler("probe", new JsonObject()) {
            @Override
            protected HandlerFragment createFragment() { return probe; }
        });
        // On the react tab, a key press is broadcast as keyEvent with its key code, and a title
        // click as actionItemClicked with the title's id and the tab type.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        ((ViewGroup) activity.findViewById(ui.R.id.toolbar_container)).getChildAt(0).performClick();
        waitFor(() -> events.size() == 2);
        assertEquals(String.valueOf(KeyEvent.KEYCODE_A), events.get(0).getStringExtra("keyCode"));
        assertEquals(String.valueOf(ui.R.id.actionbar_title), events.get(1).getStringExtra("itemId"));
        assertEquals("react", events.get(1).getStringExtra("type"));
        // Selecting the probe's tab sends keys, back presses and permission results to it.
        tabs(activity).getChildAt(1).performClick();
        // The same key on the probe tab sends no broadcast, as the final count of two shows.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // The back key counts as handled because the probe's onBackKeyPressed returns true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onRequestPermissionsResult(7, new String[] { "p" }, new int[] { 0 });
        assertEquals(7, probe.permissionRequest);
        // Idling the looper delivers any pending broadcast before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
    }

    @Test
    public void recreatingKeepsTheSelectedTabAndTheRetainedStructure() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        loaded(controller);
        // The third tab is selected before recreating.
        tabs(controller.get()).getChildAt(2).performClick();
        int requests = server.requests.size();
        // Recreation reuses the retained structure: the third tab stays selected, its content
        // shows, and no request goes out.
        controller.recreate();
        assertTrue(tabs(controller.get()).getChildAt(2).isSelected());
        assertEquals("Youth night", shown(controller.get()));
        assertEquals(requests, server.requests.size());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A new activity built from saved state has no retained structure, so it loads again but
        // still restores the third tab.
        MainActivity fromState = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        waitFor(() -> tabs(fromState).getChildCount() == 3 && tabs(fromState).getChildAt(2).isSelected());
        assertTrue(server.requests.size() > requests);
    }

    @Test
    public void barsFollowTheTabsTopBarStyleTheDisplayOptionsAndTheTheme() {
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class));
        View bar = activity.findViewById(ui.R.id.toolbar_container);
        View pager = activity.findViewById(ui.R.id.viewPager);
        // The theme's primary colour from the demo setup feed colours the top bar, the tab bar,
        // the status bar and the navigation bar.
        int blue = Color.parseColor("#3F51B5");
        assertEquals(blue, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(blue, ((ColorDrawable) tabs(activity).getBackground()).getColor());
        assertEquals(blue, activity.getWindow().getStatusBarColor());
        assertEquals(blue, activity.getWindow().getNavigationBarColor());
        // With the default top bar style, the pager is laid out below the toolbar container.
        assertEquals(ui.R.id.toolbar_container, ((ConstraintLayout.LayoutParams) pager.getLayoutParams()).topToBottom);
        // The second tab asks for a transparent top bar.
        useTabs(activity, handler("list", SERMONS), handler("list", "{\"topBarStyle\":\"TRANSPARENT\"}"));
        tabs(activity).getChildAt(1).performClick();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pager.getLayoutParams();
        // A transparent top bar pins the pager to the parent's top, so the bar overlaps it.
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.topToTop);
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params.topToBottom);
        // Going back to the first tab puts the pager below the bar again.
        tabs(activity).getChildAt(0).performClick();
        params = (ConstraintLayout.LayoutParams) pager.getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params.topToTop);
        assertEquals(ui.R.id.toolbar_container, params.topToBottom);
        ApplicationInstance.getCurrentInstance().getDisplayOptions().showBottomBar = false;
        ApplicationInstance.getCurrentInstance().getDisplayOptions().showTopBar = false;
        // Reloading applies the display options, which hide both bars.
        activity.loadApplicationInstance(ApplicationInstance.getCurrentInstance());
        assertFalse(activity.findViewById(ui.R.id.bottom_tabbar).isShown());
        assertFalse(activity.findViewById(ui.R.id.toolbar_container).isShown());
    }
}
