/*
 * Hosts the app's main screen. It loads an application instance through AppApi and shows a splash
 * or loading layout meanwhile. Once the instance is ready, it builds tabbed content with a bottom
 * bar and starts the React Native bridge. onCreate either reuses a retained structure that has
 * content or resolves an app key and calls loadAppByKey, which passes this activity as the
 * AppLoadListener, so results arrive in onAppInstanceChanged or onAppLoadError, and both can end
 * in initializeContent. initializeContent sets contentReady, which releases the Android 12+
 * pre-draw hold, and then replays navigations queued in TheChurchApp.pendingNavigations. The
 * selected tab is shared between bottomBarHolder and selectedIndex, which is saved across
 * recreation and used when the holder reports no selection.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil

import ui.BottomBarHolder
import ui.R

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lanmetra.thechurchapp.api.AppApi
import com.lanmetra.thechurchapp.api.AppLoadListener
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationItem
import com.lanmetra.thechurchapp.handlers.common.NavigationItemState
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates
import com.lanmetra.thechurchapp.handlers.common.NavigationTarget
import com.lanmetra.thechurchapp.handlers.common.PendingNavigationStore
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.util.Analytics
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.DeviceUtil
import com.lanmetra.util.InstanceResolver
import com.lanmetra.util.StringUtil
import com.lanmetra.util.ThemeBuilder
import com.lanmetra.util.ViewUtils
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.LoadingView

import cache.CacheManager
import images.GlideApp
import images.ImageLoader

open class MainActivity : BaseActivity(), AppLoadListener {
    /**
     * Null until a structure is retained, loaded or built. navigateToTarget,
     * getCurrentNavigationHandler and the bottom bar all read tabs from it.
     */
    private var applicationStructure: ApplicationStructure? = null
    /**
     * Inflated once in onCreate from main_activity and set as the content view again whenever
     * content is initialized.
     */
    private lateinit var rootView: View
    /**
     * Created by showLoadingView without a parent. configureTitleView places it into the title
     * container, and resetContentView drops it.
     */
    private var loadingView: LoadingView? = null
    private var bottomBarHolder: BottomBarHolder? = null
    /**
     * False from onCreate until initializeContent finishes. While false, the pre-draw listener
     * cancels frames; once true, setupLoadingScreen does nothing.
     */
    private var contentReady: Boolean = false
    /**
     * Tab index restored from saved state. It is used when bottomBarHolder reports a negative
     * selection.
     */
    private var selectedIndex = 0

    // --- Helpers ---

    private fun resolveAppKey(): String? {
        // Returns null when the current structure already has content, so no key is read from the
        // intent.
        if (applicationStructure?.hasContent() == true) { return null }
        var appKey = intent.getStringExtra("appKey")
        // A missing "appKey" extra falls back to "YOUR_APP_KEY" unless AppApi.isKeyOptional is
        // true, in which case null is returned.
        if (appKey == null && !AppApi.isKeyOptional) {
            appKey = "YOUR_APP_KEY"
        }
        return appKey
    }

    private fun logDebugMode() {
        InstanceResolver.logger.debug("Debug mode is ON")
    }

    private fun removeContentViews() {
        // Removes every child of the ViewGroup that holds the loading view, not just the loading
        // view itself. Nothing happens when the loading view is null or detached.
        loadingView?.parent?.let { parent ->
            (parent as? ViewGroup)?.removeAllViews()
        }
    }

    private fun createLoadingView(): LoadingView {
        return LoadingView(this).apply {
            // Fills its parent in both directions once it is added to the title container.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    // Orchestration methods

    private fun resetContentView() {
        // Clears the container before dropping the reference, so the old loading view cannot stay
        // attached.
        removeContentViews()
        loadingView = null
    }

    private fun drainPendingNavigation() {
        // Drains the queue front to back, removing each entry before navigating to it. Entries
        // added during a navigation are picked up by the same loop, because the size is checked
        // again each time.
        while (TheChurchApp.pendingNavigations.size > 0) {
            val queuedNav = TheChurchApp.pendingNavigations[0]
            TheChurchApp.pendingNavigations.remove(queuedNav)
            navigateToTarget(queuedNav)
        }
    }

    private fun showLoadingView() {
        removeContentViews()
        // The new view has no parent yet, so the removeContentViews call inside setContentView
        // leaves it alone.
        loadingView = createLoadingView()
    }

    private fun initializeContent() {
        Log.i("MainActivity", "initializeContent()")
        // The structure is adopted from the current instance even when the activity cannot be
        // resumed.
        applicationStructure = ApplicationInstance.getCurrentInstance().structure
        ApplicationInstance.removeSavedAppStack()

        // When isResumable is false, nothing below runs: no views, no React start and no draining.
        if (!isResumable) { return }

        // Phones are held to portrait in either direction. Tablets keep their current orientation
        // setting.
        if (!DeviceUtil.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // A pending app key switches to that app instead of showing this one.
        val pendingAppKey = PendingNavigationStore.peekAppKey()
        // The key is peeked and then consumed, so it is removed only on this path. That app is
        // then loaded instead of building this one's views.
        if (pendingAppKey != null) {
            PendingNavigationStore.consumeAppKey()
            loadAppByKey(pendingAppKey)
            return
        }
        // Any other pending entries are dropped once this instance is shown.
        PendingNavigationStore.clearAll()
        // The loading view must exist before initializeToolbar, so configureTitleView can place it
        // in the title container.
        showLoadingView()
        setContentView(rootView)

        initializeToolbar()

        // React Native is started with the API's default key, or "YOUR_APP_KEY" when that key is
        // blank. rootAppKey is always "YOUR_APP_KEY".
        var appKey = AppApi.defaultAppKey
        if (!StringUtil.hasText(appKey)) { appKey = "YOUR_APP_KEY" }

        val bundle = Bundle()
        bundle.putString("appKey", appKey)
        bundle.putString("rootAppKey", "YOUR_APP_KEY")
        ReactPlatformBridge.startReactNative(this, bundle)

        val showBottomBar = ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar
        // Shows or hides the bottom tab bar according to the instance's display options.
        ViewUtils.setVisibility(rootView.findViewById(R.id.bottom_tabbar), showBottomBar)

        // Restores the saved tab. For example, a selectedIndex of 2 from before a rotation selects
        // the third tab again.
        bottomBarHolder?.setNavigationItems(applicationStructure?.navigationItems, selectedIndex)

        CacheManager.flush()
        // Runs after the tabs are set, so the top-bar style of the selected tab decides the pager
        // constraints.
        updateViewPagerLayout()

        // Set last, so the first allowed frame already shows the tabs. Queued navigations run only
        // once the tabs exist.
        contentReady = true
        drainPendingNavigation()
    }

    /**
     * On Android 12+ holds back drawing of the content until
     * `contentReady` is set, so the system splash screen stays up.
     */
    private fun holdFirstDrawUntilReady() {
        // Below API 31 nothing is registered; onCreate shows the splash layout there instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return
        val rootContent: View = findViewById(android.R.id.content)
        rootContent.viewTreeObserver.addOnPreDrawListener(
            object : android.view.ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Returning false cancels the pending frame. The listener removes itself the
                    // first time contentReady is true, so later frames draw normally.
                    return if (contentReady) {
                        rootContent.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    } else {
                        false
                    }
                }
            }
        )
    }

    private fun loadAppByKey(appKey: String?) {
        // The activity passes itself as the listener for the load result.
        startLoading()
        AppApi.getInstance().loadApp(this, appKey, this)
    }

    fun navigateToTarget(target: NavigationTarget?) {
        if (target == null) { return }
        // Only NavigationHandler targets are handled; any other target type, like null, is
        // ignored.
        if (target is NavigationHandler) {
            val navigationHandler = target
            val navItems = applicationStructure?.navigationItems
            var idx = -1
            if (navItems != null) {
                for (i in navItems.indices) {
                    // Compares the target with each tab's handler by equality; the first match
                    // wins.
                    if (navigationHandler == navItems[i].navigationHandler) {
                        idx = i
                        break
                    }
                }
            }
            // A handler that belongs to a tab switches tabs instead of opening a new screen. For
            // example, a match at idx 1 selects the second tab.
            if (idx >= 0) {
                if (bottomBarHolder != null) {
                    // The bottom navigation view's selected id is changed only when the bar is
                    // shown, but the holder's own selection always changes.
                    if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
                        bottomBarHolder?.bottomNavigationView?.selectedItemId = idx
                    }
                    bottomBarHolder?.selectNavigationItem(idx)
                }
            } else {
                // A handler that is not a tab gets the current time as the "sapTimestamp" extra.
                // It is then opened, with error_content_is_unavailable as the error text.
                navigationHandler.setExtra("sapTimestamp", System.currentTimeMillis().toString())
                NavigationHandler.navigateOrShowError(navigationHandler, this, R.string.error_content_is_unavailable, 0)
            }
        }
    }

    fun loadApplicationInstance(instance: ApplicationInstance?) {
        if (instance == null) { return }
        // A structure with content is used directly after each tab's fragment is reset. Otherwise
        // the app is fetched again by its key.
        if (instance.structure?.hasContent() == true) {
            applicationStructure = instance.structure
            applicationStructure?.navigationItems?.forEach { it.navigationHandler?.resetFragment() }
            initializeContent()
        } else {
            loadAppByKey(instance.appKey)
        }
    }

    // --- AppLoadListener ---

    override fun onAppInstanceChanged(appInstance: ApplicationInstance) {
        // Ignores callbacks for any instance other than the current one, for example one that was
        // replaced while loading.
        if (appInstance !== ApplicationInstance.getCurrentInstance()) { return }
        initializeContent()
    }

    // --- Setup methods ---

    fun setupLoadingScreen() {
        // Does nothing once content is ready, so a late call cannot replace the main layout.
        if (contentReady) { return }
        // Sub-apps use app_loading_view. All other apps keep the splash layout, and the method
        // returns there without changes.
        val layoutId = if (ApplicationInstance.getCurrentInstance().isSubApp) {
            R.layout.app_loading_view
        } else {
            R.layout.splash
        }
        if (layoutId == R.layout.splash) { return }

        // The presence of loading_image_view identifies which layout is shown, so the layout is
        // set only when it differs.
        val existingLayoutId = if (findViewById<View>(R.id.loading_image_view) != null) R.layout.app_loading_view else R.layout.splash
        if (existingLayoutId != layoutId) {
            DataBindingUtil.setContentView<androidx.databinding.ViewDataBinding>(this, layoutId)
        }

        ThemeBuilder.Builder(this)
            .setColor(Color.WHITE)
            .setBackground(Color.BLACK)
            .setGravity(Gravity.TOP)
            .build()
        ThemeBuilder.Builder(this)
            .setColor(Color.WHITE)
            .setBackground(Color.BLACK)
            .setGravity(Gravity.BOTTOM)
            .build()

        // Looks up the navigation item for the LOADING state; it stays null when the instance has
        // no states.
        val states: NavigationItemStates? = ApplicationInstance.getCurrentInstance().states
        val navigationItem = if (states != null) {
            ApplicationInstance.getCurrentInstance().states.getNavigationItemForState(NavigationItemState.LOADING)
        } else {
            null
        }
        val navigationItemImages = navigationItem?.images

        val imageView = findViewById<ImageView>(R.id.loading_image_view)
        if (imageView != null) {
            val imageSize = resources.getDimensionPixelSize(R.dimen.app_loading_view_image_size)
            // Asks for the "icon_circle" image that best fits a square of
            // app_loading_view_image_size pixels.
            val url = navigationItemImages?.getOptimalUrl(imageSize, imageSize, "icon_circle")
            if (url != null) {
                ImageLoader.load(url.toString(), GlideApp.with(this))
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        // The image container becomes visible only after a successful load.
                        // Returning false in both callbacks leaves Glide's normal handling of the
                        // target in place.
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            ViewUtils.setVisibility(findViewById<View>(R.id.loading_image_view_container), true)
                            return false
                        }
                    })
                    .into(imageView)
            }
        }

        val textView = findViewById<TextView>(R.id.loading_text_view)
        if (textView != null) {
            // The loading title is shown only when the loading item has images; otherwise null is
            // passed to setText.
            val textToUse = if (navigationItemImages != null) navigationItem?.title else null
            ViewUtils.setText(textView, textToUse, true)
        }

        findViewById<Button>(R.id.loading_cancel_button)?.setOnClickListener { onCancelLoadingClicked(it) }
    }

    override fun onAppLoadError(appInstance: ApplicationInstance, appLoadContext: AppLoadContext, e: Exception?) {
        // A null exception is logged as "unknown".
        val message = e?.toString() ?: "unknown"
        Log.e("MainActivity", "App Key Resolver Error: $message")
        // Errors for an activity that cannot be resumed, or for an instance that is no longer
        // current, are only logged.
        if (!isResumable) { return }
        if (appInstance !== ApplicationInstance.getCurrentInstance()) { return }

        // A Setup failure stops here when StringUtil reports missing constants. A Structure
        // failure stops here when a structure with content is already present. Every other case
        // builds content and then falls back to four tabs.
        when (appLoadContext) {
            AppLoadContext.Setup -> if (StringUtil.isMissingConstants(appInstance.constants)) {
                return
            }
            AppLoadContext.Structure -> if (appInstance.structure?.hasContent() == true) {
                return
            }
            else -> {}
        }

        initializeContent()

        // Fall back to placeholder list tabs
        val navItems = mutableListOf<NavigationItem>()
        // Builds four tabs, each with a "list" handler, and gives them to the bottom bar at the
        // saved index.
        for (i in 0 until 4) {
            val navigationItem = NavigationItem()
            navigationItem.navigationHandler = NavigationHandler.CreateHandler("list", null)
            navItems.add(navigationItem)
            applicationStructure = ApplicationStructure().apply {
                navigationItems = navItems
            }
        }

        bottomBarHolder?.setNavigationItems(applicationStructure?.navigationItems, selectedIndex)
    }

    // --- BaseActivity overrides ---

    override fun createTitleClickListener(view: FadingTextView): View.OnClickListener {
        // Title taps are forwarded to the current tab's handler as a click on ACTIONBAR_TITLE_ID.
        return View.OnClickListener { onActionBarTitleClicked(this, it) }
    }

    override fun getBottomBarThemeBuilder(): ThemeBuilder.Builder? {
        // The selected tab's fragment may supply its own bottom-bar theme; otherwise the base
        // class theme is used. Either one is applied to the bottom navigation view.
        var bottomBarThemeBuilder = currentNavigationHandler?.fragment?.themeBuilderForBottomBar
        if (bottomBarThemeBuilder == null) {
            bottomBarThemeBuilder = super.getBottomBarThemeBuilder()
        }
        return bottomBarThemeBuilder?.applyTo(bottomBarHolder?.bottomNavigationView)
    }

    override fun getTopBarThemeBuilder(): ThemeBuilder.Builder? {
        return currentNavigationHandler?.fragment?.themeBuilderForTopBar
            ?: super.getTopBarThemeBuilder()
    }

    override fun getCurrentNavigationHandler(): NavigationHandler? {
        // Chooses the index in this order: the holder's selection, then selectedIndex, then 0. For
        // example, a holder value of -1 with a selectedIndex of 3 gives tab 3.
        var index = bottomBarHolder?.selectedIndex ?: -1
        if (index < 0) { index = selectedIndex }
        if (index < 0) { index = 0 }
        return applicationStructure?.navigationItems?.get(index)?.navigationHandler
    }

    override fun getApplicationStructure(): Any? {
        return applicationStructure
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        var result = false
        // Key events go first to a React Native fragment in the selected tab. The base class still
        // gets the event unless that fragment returns true.
        val fragment = bottomBarHolder?.let { it.getFragment(it.selectedIndex) }
        if (fragment is ReactNativeHandlerFragment) {
            result = fragment.dispatchKeyEvent(event)
        }
        return result || super.dispatchKeyEvent(event)
    }

    override fun hasBottomBar(): Boolean = true

    override fun updateViewPagerLayout() {
        super.updateViewPagerLayout()
        val viewPager = findViewById<View>(R.id.viewPager)
        val viewPagerLayoutParams = viewPager?.layoutParams as? ConstraintLayout.LayoutParams
        val topBarStyle = currentNavigationHandler?.topBarStyle
        // A transparent or hidden top bar pins the pager to the parent top and clears
        // topToBottom. Otherwise the pager sits below toolbar_container.
        if (topBarStyle == TopBarStyle.TRANSPARENT || topBarStyle == TopBarStyle.HIDDEN) {
            viewPagerLayoutParams?.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            viewPagerLayoutParams?.topToBottom = ConstraintLayout.LayoutParams.UNSET
        } else {
            viewPagerLayoutParams?.topToTop = ConstraintLayout.LayoutParams.UNSET
            viewPagerLayoutParams?.topToBottom = R.id.toolbar_container
        }
        // Assigning layoutParams again makes the changed constraints take effect on the next
        // layout.
        if (viewPagerLayoutParams != null && viewPager != null) {
            viewPager.layoutParams = viewPagerLayoutParams
        }
    }

    override fun configureTitleView(inViewGroup: ViewGroup) {
        // Hides the default title view so the React title container can show in its place.
        inViewGroup.findViewById<View>(Constants.ACTIONBAR_TITLE_ID)?.let {
            it.visibility = View.GONE
        }
        val titleContainer = inViewGroup.findViewById<FrameLayout>(R.id.react_container_for_title_view)
        // Adds the loading view only to an empty container, so repeated calls never add it twice.
        if (loadingView != null && titleContainer != null && titleContainer.childCount <= 0) {
            titleContainer.addView(loadingView)
        }
        titleContainer?.visibility = View.VISIBLE
    }

    override fun isTopBarShown(): Boolean {
        // The top bar shows only when the base class allows it and the instance's display options
        // enable it.
        return super.isTopBarShown() && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar
    }

    override fun setupContentContainer() {
        // Base setup runs only when the current layout contains content_container.
        if (findViewById<View>(R.id.content_container) == null) { return }
        super.setupContentContainer()
    }

    override fun setContentView(view: View) {
        // Clears the loading view's container before every content swap.
        removeContentViews()
        super.setContentView(view)
    }

    // --- onCreate/lifecycle ---

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebroadcasts each configuration change as an "onConfigurationChanged" intent with the
        // new configuration in "newConfig".
        sendBroadcast(Intent("onConfigurationChanged").apply {
            putExtra("newConfig", newConfig)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val decorView = window.decorView

        // Handle decorFitsSystemWindows the right way for the Android SDK version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Both branches let content lay out behind the system bars: API 31+ uses the window
            // setting, and older versions use layout flags.
            window.setDecorFitsSystemWindows(false)
        } else {
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_VISIBLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        Log.i("MainActivity", "starting onCreate()")
        super.onCreate(savedInstanceState)
        // Reset before any content setup, so holdFirstDrawUntilReady holds frames until
        // initializeContent runs.
        contentReady = false
        TheChurchApp.onActivityCreate()
        // Zero resources turn off the enter transition animation.
        overridePendingTransition(0, 0)
        window.setFormat(PixelFormat.RGBA_8888)

        rootView = ViewUtils.inflate(R.layout.main_activity, null, this)

        // A fresh start shows the splash layout below API 31, while API 31+ sets rootView at once
        // and relies on the pre-draw hold. Recreation restores the saved tab index and shows
        // rootView.
        if (savedInstanceState == null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                // Before Android 12 the splash layout is shown here.
                DataBindingUtil.setContentView<androidx.databinding.ViewDataBinding>(this, R.layout.splash)
            } else {
                setContentView(rootView)
            }
        } else {
            selectedIndex = savedInstanceState.getInt("selected_index")
            setContentView(rootView)
        }

        PlaylistLibrary.checkAndMigrateMediaDownloads(this)
        InstanceResolver.logger.attach(this)

        // The holder is built on rootView, whatever content view is currently set.
        bottomBarHolder = BottomBarHolder(this, rootView)

        // Structure retained across a configuration change, if any.
        applicationStructure = getRetainedApplicationStructure() as? ApplicationStructure

        // Registered before initializeContent can set contentReady, so the first frame is always
        // checked.
        holdFirstDrawUntilReady()

        // A retained structure with content skips loading and builds views at once; the
        // orientation lock then happens inside initializeContent.
        if (applicationStructure?.hasContent() == true) {
            initializeContent()
            return
        }
        if (!DeviceUtil.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        // An intent without a key yields "YOUR_APP_KEY", or null when keys are optional.
        loadAppByKey(resolveAppKey())
        Analytics.tracker.start()

        Log.i("MainActivity", "finishing onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        resetContentView()
        // The holder is released only when the activity really finishes, not when it is recreated
        // for a configuration change.
        if (!isChangingConfigurations) {
            bottomBarHolder?.release()
        }
        TheChurchApp.onActivityDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back goes first to the selected tab's HandlerFragment. A true result from
        // onBackKeyPressed consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && currentFragment != null) {
            bottomBarHolder?.let { holder ->
                val fragment = holder.getFragment(holder.selectedIndex)
                if (fragment is HandlerFragment && fragment.onBackKeyPressed()) { return true }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards permission results only to the selected tab, and only when it is a
        // HandlerFragment.
        bottomBarHolder?.let { holder ->
            val fragment = holder.getFragment(holder.selectedIndex)
            (fragment as? HandlerFragment)?.handleRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the holder's selection, using 0 when the holder is absent or reports a negative
        // index.
        selectedIndex = bottomBarHolder?.selectedIndex ?: 0
        if (selectedIndex < 0) { selectedIndex = 0 }
        outState.putInt("selected_index", selectedIndex)
    }

    override fun onStart() {
        super.onStart()
        // Debug logging and tracking start on every onStart, but only in debug mode.
        if (TheChurchApp.isDebugMode) {
            logDebugMode()
            TheChurchApp.startTracking()
            TheChurchApp.logStart()
        }
    }

    companion object {
        private fun onCancelLoadingClicked(view: View) {
            // The clicked view is not used; a cancel only restores the saved app stack.
            ApplicationInstance.restoreSavedAppStack()
        }

        private fun onActionBarTitleClicked(activity: MainActivity, view: View) {
            (activity.bottomBarHolder?.getCurrentNavigationItem()?.navigationHandler)
                ?.onActionItemClicked(Constants.ACTIONBAR_TITLE_ID)
        }

        @JvmStatic
        fun launchApp(appKey: String, context: Context, flags: Int) {
            // Saves the current app stack before the new activity starts.
            ApplicationInstance.saveStack()
            // Sub-apps open in SubAppMainActivity and all others open in MainActivity. The key
            // goes in the "appKey" extra that resolveAppKey reads.
            val cls = if (ApplicationInstance.getInstance(appKey).isSubApp) {
                SubAppMainActivity::class.java
            } else {
                MainActivity::class.java
            }
            context.startActivity(Intent(context, cls).also {
                it.addFlags(flags)
                it.putExtra("appKey", appKey)
            })
            // Only an Activity caller can turn off its transition animation; other contexts skip
            // this.
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }
}
