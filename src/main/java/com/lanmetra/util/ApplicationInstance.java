/*
 * Represents one loaded app within the app stack held by AppManager.stack's registry, and runs
 * that app's load sequence. load may first fetch an app-states feed for a non-root current app,
 * then fetches the setup feed with a guest-token bearer header; guest-token requests are capped by
 * a per-instance counter of three. A parsed setup response fills the constants map, display
 * options, cache manifest, triggers, the shared app user and auth providers; then the root
 * instance posts the session feed and this instance loads its structure feed. Outcomes reach the
 * AppLoadListener, and static helpers delegate to the registry to find the root, current, home,
 * chat and search instances.
 */
package com.lanmetra.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.FeedParser;
import app.R;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiClient;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.SessionConstants;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemState;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.util.trigger.TriggerManager;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import http.HttpHeader;
import http.HttpRequest;
import http.ResponseCallback;

import showcase.ShowcaseManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************************************************
 * A series of methods to handle the logic we need for the current application we're running
 **************************************************************************************************
 */
@SuppressWarnings("OverlyComplexClass")
public class ApplicationInstance extends AppHandler {

    private final static String TAG = "ApplicationInstance";

    /**
     * Top-level keys of the setup JSON; the manifest url and hash keys are read inside the
     * cache_manifest object, and the chat, structure and push-token keys are looked up in the
     * constants map.
     */
    private final static String KEY_AUTH_PROVIDERS = "auth_providers";
    private final static String KEY_CHAT_URL = "chat_url";
    private final static String KEY_DISPLAYOPTIONS = "displayOptions";
    private final static String KEY_MANIFEST = "cache_manifest";
    private final static String KEY_MANIFEST_URL = "url";
    private final static String KEY_MANIFEST_HASH = "hash";
    private final static String KEY_STRUCTURE_URL = "structure_url";
    private final static String KEY_TRIGGERS = "triggers";
    private final static String KEY_APP_USER = "app_user";
    public  final static String KEY_PUSH_TOKEN_URL = "push_token_url";

    /**
     * Static, so one AppUserHandler is shared by every instance: a setup feed parsed by any
     * instance replaces it, and getAppUser creates an empty one if none has been set.
     */
    private static AppUserHandler appUser;

    // Maximum number of attempts to fetch a new guest token during setup.
    private final static int MAX_GUEST_TOKEN_ATTEMPT_COUNT = 3;

    /**
     * Created lazily for this appKey; go through getLocalCache so the object exists before use.
     */
    private LocalCache localCache;

    /**
     * authManager and triggerManager are replaced in the constructor; structure stays null until
     * getStructure creates one or a structure feed loads, which hasStructure relies on.
     */
    private AuthManager authManager                 = null;
    private ApplicationStructure structure          = null;
    private TriggerManager triggerManager           = null;

    public ConnectionBarData connectionBarData = new ConnectionBarData();
    /**
     * dispatchTriggers reads this on the root instance to decide whether a showing showcase may
     * stay.
     */
    public ShowcaseContentHandler activeShowcaseHandler = null;

    public DisplayOptions displayOptions                = new DisplayOptions();
    /**
     * Stays null until this instance's session feed parses; getSessionId reads the root instance's
     * copy.
     */
    public SessionConstants sessionConstants            = null;
    public String primaryTopBarStyle                    = null;
    /**
     * Cleared and refilled on each setup response; holds the session, structure, chat, search,
     * app-states and push URLs read by the getters below.
     */
    protected HashMap<String, String> constants;

    /**
     * Incremented once per guest-token request in downloadSetupFeed and compared against
     * MAX_GUEST_TOKEN_ATTEMPT_COUNT there and in handleSetupCallError; the shown code only
     * increases it.
     */
    public int guestTokenAttemptCount                   = 0;

    /**
     * appKey is a field of AppHandler; the constructor sets up an empty constants map and fresh
     * auth and trigger managers, so those are non-null before any feed arrives.
     */
    public ApplicationInstance(String appKey) {
        this.appKey = appKey;
        this.constants = new HashMap<>();
        this.authManager = new AuthManager();
        this.triggerManager = new TriggerManager();
    }

    /**
     * Container instances skip trigger target registration and device registration, and have both
     * bars hidden during setup.
     */
    public boolean isContainerApp() {
        return false;
    }

    public boolean canBecomeHome() { return false; }

    /**
     * For non-container apps, a showing showcase of type 2 is dismissed unless the root has an
     * active showcase handler; the chat target is registered only when the chat provider has a
     * chat URL, the overflow target always, and dispatch then runs on the current activity.
     */
    public void dispatchTriggers() {
        if (!isContainerApp()) {
            //Chat triggers and hide showcase if it is currently showing
            if (ShowcaseManager.isActive() && null != ShowcaseManager.getCurrent() && ShowcaseManager.getCurrent().getType() == 2 && getRootInstance().activeShowcaseHandler == null)
                ShowcaseManager.dismiss();
            if (getChatProviderInstance().isChatEnabled())
                getTriggerManager().registerTarget(TriggerKey.CHAT, R.id.menuitem_chat);
            getTriggerManager().registerTarget(TriggerKey.KEBABMENU, R.id.overflow_button);
        }
        getTriggerManager().dispatch(TheChurchApp.getCurrentActivity());
    }

    /**
     * Static helpers from here on only forward to AppManager.stack's registry, which owns the
     * stack order and the saved copy of it.
     */
    public static ApplicationInstance getInstance(String appKey) {
        return AppManager.stack.getRegistry().getByKey(appKey);
    }

    public static ApplicationInstance getHomeInstance() {
        return AppManager.stack.getRegistry().getHome();
    }
    public static ApplicationInstance getRootInstance() {
        return AppManager.stack.getRegistry().getRoot();
    }
    public static ApplicationInstance getPrevInstance() {
        return AppManager.stack.getRegistry().getPrev();
    }
    public static ApplicationInstance getCurrentInstance() {
        return AppManager.stack.getRegistry().getCurrent();
    }
    public static ApplicationInstance getSearchProviderInstance() {
        return AppManager.stack.getRegistry().getSearchProvider();
    }
    public static ApplicationInstance getChatProviderInstance() {
        return AppManager.stack.getRegistry().getChatProvider();
    }

    /**
     * True only when the registry has entries and its root is another instance; for example a lone
     * registered root returns false.
     */
    public boolean getIsSubApp() {
        return AppManager.stack.getRegistry().getCount() > 0 && AppManager.stack.getRegistry().getRoot() != this;
    }
    public static int getInstanceCount() {
        return AppManager.stack.getRegistry().getCount();
    }

    public static boolean hasInstanceForKey(String appKey) {
        return AppManager.stack.getRegistry().hasKey(appKey);
    }
    public static void popTo(ApplicationInstance target) {
        AppManager.stack.getRegistry().popTo(target);
    }
    public static ApplicationInstance popInstance() {
        return AppManager.stack.getRegistry().pop();
    }
    public static void setCurrentInstance(ApplicationInstance target) {
        AppManager.stack.getRegistry().setCurrent(target);
    }
    public static void saveStack() {
        AppManager.stack.getRegistry().saveStack();
    }
    public static void removeSavedAppStack() {
        AppManager.stack.getRegistry().removeSaved();
    }
    public static void restoreSavedAppStack() {
        AppManager.stack.getRegistry().restoreSaved();
    }

    /**
     * Prefers the instance resolved for the current activity, falls back to the current instance,
     * and ensures its colour palettes before returning so callers can read palettes straight away;
     * null when neither exists.
     */
    public static ApplicationInstance getInstanceForTheming() {
        ApplicationInstance inst = InstanceResolver.getInstanceFor(TheChurchApp.getCurrentActivity());
        if (null == inst) {
            inst = getCurrentInstance();
        }
        if (null == inst) {
            return null;
        }
        inst.getDisplayOptions().ensureColorPalettes();
        return inst;
    }

    @Override
    public boolean isLaunchedFromNetworkApp() {
        // True for a sub app whose previous instance is absent or is not a container.
        return getIsSubApp() && (getPrevInstance() == null || !getPrevInstance().isContainerApp());
    }

    /**
     * Returns the "theme" palette of the theming instance, or null when no instance can be found.
     */
    public static ColorPalette getThemePalette() {
        ApplicationInstance inst = getInstanceForTheming();
        if (null == inst) {
            return null;
        }
        inst.displayOptions.ensureColorPalettes();
        return inst.displayOptions.getPalette("theme");
    }

    /**
     * The loading screen is set up only when the current activity is a MainActivity; the
     * app-states request and the setup request are then both sent without waiting on each other.
     */
    public void load(final Context context, final AppLoadListener listener) {
        if (TheChurchApp.getCurrentActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity)TheChurchApp.getCurrentActivity();
            activity.setupLoadingScreen();
        }

        // request asynchronously
        downloadAppFeed();
        downloadSetupFeed(context, listener);
    }

    /**
     * Guards, in order: no current instance, current is the root, current has a different or null
     * key, or current already has a LOADING navigation item; any of these skips the request.
     */
    private void downloadAppFeed() {
        if(ApplicationInstance.getCurrentInstance() == null) {
            return;
        }
        if(ApplicationInstance.getCurrentInstance() == ApplicationInstance.getRootInstance()) {
            return;
        }
        if(ApplicationInstance.getCurrentInstance().appKey == null ||
                !ApplicationInstance.getCurrentInstance().appKey.equals(this.appKey)) {
            return;
        }
        if(ApplicationInstance.getCurrentInstance().states != null &&
                ApplicationInstance.getCurrentInstance().states.getNavigationItemForState(NavigationItemState.LOADING) != null) {
            return;
        }

        HttpRequest request = new HttpRequest();
        request.cache = true;
        // Built from the root's app_states_template_url constant, so sub apps depend on the root's
        // setup having loaded.
        String url = ApplicationInstance.getRootInstance().getAppStatesUrl(this.appKey);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(byte[] data, int status, Map<String, String> headers, boolean isStale, boolean fromCache) {
                // The current instance is checked again because the stack may change while the
                // request is pending; the body is parsed into the current instance and the loading
                // screen is rebuilt to show it.
                if (!HttpStatusUtil.isError(status) && null != data && appKey.equals(getCurrentInstance().appKey)) {
                    ApplicationInstance.getCurrentInstance().safeParseJson(new String(data));
                    if (TheChurchApp.getCurrentActivity() instanceof MainActivity) {
                        MainActivity activity = (MainActivity)TheChurchApp.getCurrentActivity();
                        activity.setupLoadingScreen();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        AppManager.newRequest(callback).send(url, null, request);
    }

    /**
     * With no guest token and fewer than three attempts, a token is requested and this method
     * re-enters from the callback; for example with count 0 the count becomes 1 before the
     * request, and after the third failed try the setup call goes ahead anyway.
     */
    @SuppressWarnings("OverlyLongMethod")
    public void downloadSetupFeed(final Context context, final AppLoadListener listener) {
        String token = this.getGuestToken();
        if (!StringUtil.hasText(token) && this.guestTokenAttemptCount < MAX_GUEST_TOKEN_ATTEMPT_COUNT){
            this.guestTokenAttemptCount++;
            final ApplicationInstance instance = this;
            AppManager.stack.requestGuestToken(context, new SetupTask() {
                @Override
                public void run() {
                    instance.downloadSetupFeed(context, listener);
                }
            });
            return;
        }

        Log.d(TAG, "Making API setup call: " + getSetupUrl());
        // Container apps have both bars turned off before the response arrives, and the parsed
        // displayOptions can change them again.
        if (isContainerApp()) {
            this.displayOptions.showBottomBar = false;
            this.displayOptions.showTopBar  = false;
        }

        // set up and send request
        HttpRequest request = new HttpRequest();
        request.cache = true;
        // Each call builds the Authorization header from the current guest token, so a retry after
        // a token refresh carries the new one.
        request.headers = this.getCustomHeadersForSetupAndSession();
        request.forceRefresh = true;

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(byte[] data, int status, Map<String, String> headers, boolean isStale, boolean fromCache) {
                // set local cache delegate
                getLocalCache().setDelegate(listener);

                // HTTP error statuses and empty bodies go to handleSetupCallError, which may
                // refresh the guest token and retry.
                if (HttpStatusUtil.isError(status) || null == data) {
                    handleSetupCallError(context, status, headers, null, listener);
                } else {
                    try {
                        String json = new String(data);
                        // fromCache makes parseJsonData skip the cache manifest and triggers for
                        // cached responses.
                        parseJsonData(json, fromCache);
                        // The session is always posted by the root instance, even when this is a
                        // sub app, while the structure comes from this instance's own constants.
                        ApplicationInstance.getRootInstance().downloadSessionFeed(listener);
                        downloadStructureFeed(listener);
                    }
                    catch (JSONException e) {
                        // A parse failure, including a missing structure_url, is passed on with
                        // the response's own status, so the retry branch is taken only when that
                        // status counts as an auth error.
                        handleSetupCallError(context, status, headers, e, listener);
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // -1 is passed as the status because there is no HTTP response here.
                handleSetupCallError(context, -1, null, exception, listener);
            }
        };
        AppManager.newRequest(callback).send(getSetupUrl(), null, request);
    }

    /**
     * Sent as an uncached POST through ApiClient with the same bearer header as setup; the URL
     * comes from the root's session_url constant.
     */
    public void downloadSessionFeed(final AppLoadListener listener) {
        HttpRequest request = new HttpRequest();
        request.cache = false;
        request.method = "POST";
        request.headers = this.getCustomHeadersForSetupAndSession();

        final ApplicationInstance instance = this;
        ApiClient.getInstance().postFeed(getSessionUrl(), "sessions", new FeedCallback() {
            @Override
            public void FeedLoaded(String feed, int statusCode, Map<String, String> headers, boolean isStale) {
                // Skip if this instance is no longer registered
                if(!ApplicationInstance.hasInstanceForKey(instance.appKey)) {
                    return;
                }

                // set local cache delegate
                instance.localCache.setDelegate(listener);

                // An error status, a null feed or a SessionConstants parse failure each produce
                // one error, routed to FeedLoadError; sessionConstants is set only when parsing
                // succeeds.
                Exception error = null;
                if (HttpStatusUtil.isError(statusCode)) {
                    error = new Exception(String.format("Http status %d", statusCode));
                }
                else if (null == feed) {
                    error = new Exception("Feed empty");
                }
                else {
                    try {
                        instance.sessionConstants = SessionConstants.fromJson(feed);
                    }
                    catch (Exception e) {
                        error = e;
                    }
                }
                if (null != error) {
                    FeedLoadError(error);
                }
                else {
                    // Push and device registration act on the current instance, not on this one; a
                    // device is registered only for non-container apps that ApiClient has not yet
                    // registered.
                    ApplicationInstance current = getCurrentInstance();
                    if (PushUtil.shouldRegister(current)) {
                        PushUtil.register(current);
                    }
                    if (!current.isContainerApp()) {
                        if (!ApiClient.hasRegisteredDevice(current)) {
                            // registerNonDefault runs only when no default app key is configured.
                            if (!StringUtil.hasText(ApiClient.getDefaultAppKey())) {
                                PushUtil.registerNonDefault(current);
                            }
                            ApiClient.registerDevice(current);
                        }
                    }

                    // Runs after a successful session parse and registration checks.
                    InstanceResolver.refresh();
                    AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
                }
            }

            @Override
            public void FeedLoadError(Exception error) {
                // The session error reaches the listener only when the current instance's
                // constants map is null.
                if(null == ApplicationInstance.getCurrentInstance().constants) {
                    listener.onAppLoadError(instance, AppLoadContext.Session, error);
                }
            }

            @Override
            public void FeedNotModified(String feed, Map<String, String> headers) { }
        }, request);
    }

    /**
     * Reads the root's constants, so every instance posts to the root's session endpoint; null if
     * the root has no such constant.
     */
    protected String getSessionUrl() {
        return ApplicationInstance.getRootInstance().constants.get("session_url");
    }

    /**
     * Null until the root's session feed has parsed.
     */
    public String getSessionId() {
        SessionConstants sc = ApplicationInstance.getRootInstance().sessionConstants;
        return sc != null ? sc.getSessionId() : null;
    }

    protected String getSetupUrl() { return ApiClient.getInstance().getSetupUrlFor(appKey); }

    public String getAppKey() { return this.appKey; }

    /**
     * Case-insensitive match against the default app key; false when either key is null or the
     * default key has no text.
     */
    public boolean isDefaultApp() {
        String defaultKey = ApiClient.getDefaultAppKey();
        return this.appKey != null && StringUtil.hasText(defaultKey) && appKey.equalsIgnoreCase(defaultKey);
    }

    /**
     * Returns a one-element list holding the Authorization header built from the stack's guest
     * token.
     */
    public List<HttpHeader> getCustomHeadersForSetupAndSession() {
        String authHeaderValue = String.format("Bearer %s", getRootInstance().getGuestToken());
        HttpHeader authHeader = new HttpHeader("Authorization", authHeaderValue);
        return Arrays.asList(authHeader);
    }

    public String getGuestToken() { return AppManager.stack.getGuestToken(); }

    /**
     * A null key returns null; a stored constant wins; otherwise only "app_version" has a built-in
     * fallback and any other missing key returns null.
     */
    public String getConstant(String key) {
        String value = null;
        if (null == key) {
            return null;
        }
        else if (null != this.constants && null != this.constants.get(key)) {
            value = this.constants.get(key);
        }
        else {
            if (key.equals("app_version")) {
                value = "6.10.11";
            }
        }
        return value;
    }

    public HashMap<String, String> getConstants() {
        return this.constants;
    }

    @Override
    public DisplayOptions getDisplayOptions() {
        return this.displayOptions;
    }

    public AuthManager getAuthManager() {
        return this.authManager;
    }

    public TriggerManager getTriggerManager() { return triggerManager; }

    /**
     * Returns the static handler shared by all instances, creating an empty one on first use.
     */
    public AppUserHandler getAppUser() {
        if (appUser == null) {
            appUser = new AppUserHandler();
        }
        return appUser;
    }

    public String getChatUrl() {
        return getConstant(KEY_CHAT_URL);
    }

    public boolean isChatEnabled() {
        // Enabled as soon as the chat_url constant exists, even if its value is empty.
        return getChatUrl() != null;
    }

    public String getSearchUrl() {
        return getConstant("search_url");
    }

    public boolean isSearchEnabled() {
        // Same rule as chat: any non-null search_url enables search.
        return getSearchUrl() != null;
    }

    /**
     * Replaces each "{appkey}" in the template with the upper-cased key; for example key "abc"
     * turns "x/{appkey}/s" into "x/ABC/s". Null for a blank key; a missing or blank template is
     * returned as is.
     */
    public String getAppStatesUrl(String appKey){
        if(!StringUtil.hasText(appKey)) {
            return null;
        }

        String url = getConstant("app_states_template_url");
        if(StringUtil.hasText(url)) {
            url = url.replace("{appkey}", appKey.toUpperCase());
        }

        return url;
    }

    /**
     * Parses the brand palette's primary colour; 0 when the palette or colour is missing or
     * invalid.
     */
    public int getTintColor() {
        ColorPalette brandPalette = this.displayOptions.getPalette("brand");
        String primary = brandPalette != null ? brandPalette.primary : null;
        return ColorUtil.isValidColor(primary) ? Color.parseColor(primary) : 0;
    }

    /**
     * Creates an empty structure on first access; use hasStructure to test for one without
     * creating it.
     */
    public ApplicationStructure getStructure() {
        if (structure == null) {
            structure = new ApplicationStructure();
        }
        return structure;
    }

    public boolean hasStructure() {
        return null != structure;
    }

    /**
     * Clears the structure so the next getStructure call starts from a fresh empty one.
     */
    public void resetStructure() {
        this.structure = null;
    }

    /**
     * parseJsonData rejects setup responses that leave this null, so a structure request always
     * has a URL.
     */
    public String getStructureUrl() { return this.getConstants() != null ? this.getConstants().get(KEY_STRUCTURE_URL) : null; }

    /**
     * Loads this instance's structure URL and installs the result only when parsing completes; the
     * listener then hears onAppInstanceChanged, or onAppLoadError with the Structure context.
     */
    private void downloadStructureFeed(final AppLoadListener listener) {
        final ApplicationInstance owner = this;
        FeedCallback feedListener = new FeedCallback() {

            @Override
            public void FeedLoaded(String feed, int statusCode, Map<String, String> headers, boolean isStale) {
                ApplicationStructure newStructure = new ApplicationStructure();
                boolean success = false;

                Exception error = null;
                try {
                    // XML feeds are parsed into newStructure by its FeedParser; if the structure
                    // has no parser, nothing is parsed but the load still counts as a success.
                    if (StringUtil.isXml(feed)) {
                        FeedParser parser = (FeedParser)newStructure.getParser();
                        if (null != parser)
                            parser.parse(feed, newStructure);
                    } else {
                        newStructure.createGsonBuilder().create().fromJson(feed, ApplicationStructure.class);
                    }
                    success = true;
                }
                catch (Exception e) {
                    error = e;
                }

                // A parse failure is reported, and a structure that this instance already has
                // stays installed.
                if (!success) {
                    if (null == error) {
                        error = new Exception("Structure failed to load");
                    }
                    FeedLoadError(error);
                }
                else {
                    // The new structure replaces the old one first; app shortcuts reload only
                    // outside preview mode and when the current instance is not a sub app.
                    owner.structure = newStructure;
                    if(!ApiClient.isPreviewMode() && !getCurrentInstance().getIsSubApp()) {
                        AppShortcutManager.getInstance().loadData();
                    }
                    if (null != listener) {
                        listener.onAppInstanceChanged(owner);
                    }
                }
            }
            
            @Override
            public void FeedLoadError(Exception error) {
                // A null listener is tolerated here, so structure errors are then dropped.
                if (null != listener) {
                    listener.onAppLoadError(owner, AppLoadContext.Structure, error);
                }
            }

            @Override
            public void FeedNotModified(String feed, Map<String, String> headers) { }

        };

        ApiClient.getInstance().loadFeed(this.getStructureUrl(), "setup", feedListener);
    }

    @SuppressWarnings("OverlyLongMethod")
    private void handleSetupCallError(Context context, int status, Map<String, String> headers, Exception exception, AppLoadListener listener) {
        String errorMessage;
        // With attempts left, an auth error clears the guest token and re-enters
        // downloadSetupFeed, which then requests a new token because none is held; the listener is
        // not told in this branch.
        if (HttpStatusUtil.isAuthError(status) && guestTokenAttemptCount < MAX_GUEST_TOKEN_ATTEMPT_COUNT) {
            AppManager.stack.setGuestToken(null);
            errorMessage = String.format("%s app setup failed. Guest token invalid|expired. Attempting to get a new guest token...", this.appKey);
            downloadSetupFeed(context, listener);

            if (shouldLogFeedLoadError()) {
                HashMap<String, Object> params = getParamsForLogEvent();
                params.put("error_description", errorMessage);
                Analytics.tracker.logEvent("feed_load_error", params);
            }
        }
        else {
            // With attempts used up, the token is still cleared and the failure logged if enabled;
            // for example a 401 at count 3 is logged and then reported.
            if (HttpStatusUtil.isAuthError(status) && guestTokenAttemptCount >= MAX_GUEST_TOKEN_ATTEMPT_COUNT) {
                AppManager.stack.setGuestToken(null);
                errorMessage = "Auth failed for setup call. Too many token refresh attempts.";
                if (shouldLogFeedLoadError()) {
                    HashMap<String, Object> params = getParamsForLogEvent();
                    params.put("error_description", errorMessage);
                    Analytics.tracker.logEvent("feed_load_error", params);
                }
            }
            // Every non-retry path ends here with the Setup context; the exception is null for
            // plain HTTP status errors.
            listener.onAppLoadError(this, AppLoadContext.Setup, exception);
        }
    }

    /**
     * Constants must be stored first because the structure_url check reads them; a missing
     * "constants" key makes getJSONObject throw, which the caller reports as a setup error.
     */
    private void parseJsonData(String circleData, boolean isCached) throws JSONException {
        try {
            JSONObject json = new JSONObject(circleData);

            // Store constants
            JSONObject constantsMap = json.getJSONObject("constants");
            if (null != constantsMap && null != this.constants) {
                parseConstants(constantsMap);
            }
            if(null == this.getStructureUrl()) {
                throw new JSONException("Setup result for appKey \"" + appKey + "\" does not contain " + KEY_STRUCTURE_URL);
            }

            if (json.has(KEY_DISPLAYOPTIONS)) {
                JSONObject displayOptionsJSON = json.getJSONObject(KEY_DISPLAYOPTIONS);
                if (null != displayOptionsJSON) {
                    this.displayOptions.parseJson(displayOptionsJSON.toString());
                }
            }
            // Palettes are ensured and options validated even when the feed has no displayOptions.
            this.displayOptions.ensureColorPalettes();
            this.displayOptions.validate();

            /*
             * Parse out and configure LocalCache manifest
             */
            if (json.has(KEY_MANIFEST) && !isCached) {
                JSONObject localCacheJSON = json.getJSONObject(KEY_MANIFEST);
                if (null != localCacheJSON) {
                    initializeLocalCache(localCacheJSON);
                }
            }

            /*
             * Setup triggers
             */
            if (json.has(KEY_TRIGGERS) && !json.isNull(KEY_TRIGGERS) && !isCached) {
                JSONArray triggersArray = json.getJSONArray(KEY_TRIGGERS);
                if (null != triggersArray) {
                    triggerManager.parseTriggers(triggersArray.toString());
                }
            }

            if (json.has(KEY_APP_USER)) {
                JSONObject appUserJson = json.getJSONObject(KEY_APP_USER);
                if (null != appUserJson) {
                    // Replaces the handler shared by all instances, not just this one.
                    appUser = AppUserHandler.createWithJson(appUserJson.toString());
                }
            }

            //Sync authentication providers with this feed.
            if (json.has(KEY_AUTH_PROVIDERS) && !json.isNull(KEY_AUTH_PROVIDERS)) {
                JSONArray authProviders = json.getJSONArray(KEY_AUTH_PROVIDERS);
                if (null != authProviders) {
                    this.authManager.syncProviders(authProviders.toString());
                }
            }
        }
        catch (JSONException e) { throw e; }
    }

    private final static int DOWNLOAD_MANIFEST_DELAY = 0;

    /**
     * Missing url or hash fields become null and are passed to the cache as is; the values are
     * captured before the runnable is queued.
     */
    private void initializeLocalCache(JSONObject localCacheJSON) {
        final String url = localCacheJSON.optString(KEY_MANIFEST_URL, null);
        final String hash = localCacheJSON.optString(KEY_MANIFEST_HASH, null);
        final LocalCache cache = getLocalCache();

        // use the main looper if this runs on a thread without one
        Looper looper = Looper.myLooper();
        if (looper == null) {
            // A looper prepared on a worker thread would never loop, so the runnable would never
            // run.
            looper = Looper.getMainLooper();
        }

        // With a zero delay the runnable is queued on the looper instead of running inline.
        new Handler(looper).postDelayed(new Runnable() {
            public void run() {
                cache.initializePendingManifest(url, hash);
            }
        }, DOWNLOAD_MANIFEST_DELAY);
    }

    /**
     * Clearing first means keys left out of a newer setup feed do not linger from an older one.
     */
    private void parseConstants(JSONObject constantsMap) throws JSONException {
        constants.clear();
        for (@SuppressWarnings("unchecked") Iterator<String> it = constantsMap.keys(); it.hasNext(); ) {
            String key = it.next();
            constants.put(key, constantsMap.getString(key));
        }
    }

    /**
     * Created on first use, keyed by this instance's appKey.
     */
    public LocalCache getLocalCache() {
        if (localCache == null) {
            localCache = new LocalCache(appKey);
        }
        return localCache;
    }

    @Override
    public String getTitle() {
        String title = this.getConstant("title");
        // Only the root falls back to a fixed title; sub apps return whatever the title constant
        // holds, possibly null.
        if (!StringUtil.hasText(title) && this == ApplicationInstance.getRootInstance()) {
            title = "Example Congregation";
        }
        return title;
    }

    @Override
    public String getPushTokenUrl() {
        String pushTokenUrl = null;
        HashMap<String, String> constants = getConstants();
        String feature = constants.get("feature_notifications");
        // Returns the push token URL only when feature_notifications is exactly "1"; for example
        // "true" yields null.
        if ("1".equals(feature)){
            pushTokenUrl = constants.get(KEY_PUSH_TOKEN_URL);
        }
        return pushTokenUrl;
    }

    public void setTabVisibility(int visibility) { }

    /**
     * animate sets the expanded flag and overlay the expandable flag; notifyChange is called once
     * after all four fields are set.
     */
    public void showConnectionBar(boolean show, boolean animate, boolean overlay, String text) {
        connectionBarData.setVisible(show);
        connectionBarData.setExpanded(animate);
        connectionBarData.setExpandable(overlay);
        connectionBarData.setText(text);
        connectionBarData.notifyChange();
    }
}
