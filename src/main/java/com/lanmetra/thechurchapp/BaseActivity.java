package com.lanmetra.thechurchapp;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ThemeBuilder;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;

import ui.R;

/**
 * Base of the app's screens: the top bar in toolbar_container, its title, the bar colours and the
 * structure kept across a configuration change.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * False once the activity is finishing or destroyed.
     */
    public boolean isResumable() { return !isFinishing() && !isDestroyed(); }

    public void startLoading() { setTitle(R.string.loading); }

    /**
     * Builds the top bar once, then refreshes it: the app's title, the title click and the title
     * view set up by configureTitleView. The bar shows only when isTopBarShown.
     */
    public void initializeToolbar() {
        // A layout without toolbar_container has no top bar, and nothing here is set.
        ViewGroup container = findViewById(R.id.toolbar_container);
        if (container == null) {
            return;
        }
        // The bar is inflated only the first time. Later calls reuse child 0 and only refresh its
        // title, click listener and visibility.
        ViewGroup bar = (ViewGroup) container.getChildAt(0);
        if (bar == null) {
            bar = (ViewGroup) ViewUtils.inflate(R.layout.toolbar, container, this);
            container.addView(bar);
        }
        // The toolbar layout must contain this id, or setText below throws.
        FadingTextView titleView = bar.findViewById(Constants.ACTIONBAR_TITLE_ID);
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        // Without a current instance the title is null.
        String title = instance != null ? instance.getTitle() : null;
        setTitle(title);
        titleView.setText(title);
        // Here this passes null, so the bar has no click listener unless a subclass supplies one.
        bar.setOnClickListener(createTitleClickListener(titleView));
        configureTitleView(bar);
        ViewUtils.setVisibility(container, isTopBarShown());
    }

    /**
     * The structure handed back across a configuration change, or null when none was retained.
     */
    public Object getRetainedApplicationStructure() { return getLastCustomNonConfigurationInstance(); }

    @Override
    public Object onRetainCustomNonConfigurationInstance() { return getApplicationStructure(); }

    /**
     * The fragment currently held in the viewPager container.
     */
    public Fragment getCurrentFragment() { return getSupportFragmentManager().findFragmentById(R.id.viewPager); }

    public View.OnClickListener createTitleClickListener(FadingTextView view) { return null; }

    public ThemeBuilder.Builder getBottomBarThemeBuilder() { return barTheme(Gravity.BOTTOM); }

    public ThemeBuilder.Builder getTopBarThemeBuilder() { return barTheme(Gravity.TOP); }

    private ThemeBuilder.Builder barTheme(int gravity) {
        ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
        // Callers skip theming when no builder comes back.
        if (instance == null) {
            return null;
        }
        ColorPalette palette = instance.getDisplayOptions().getPalette("theme");
        // The bar falls back to dark grey when the theme palette is missing or its primary colour
        // is invalid. Text is always white.
        int background = palette != null && ColorUtil.isValidColor(palette.primary) ? Color.parseColor(palette.primary) : Color.DKGRAY;
        return new ThemeBuilder.Builder(this).setBackground(background).setColor(Color.WHITE).setGravity(gravity);
    }

    public NavigationHandler getCurrentNavigationHandler() { return null; }

    public Object getApplicationStructure() { return null; }

    public boolean hasBottomBar() { return false; }

    /**
     * Applies the bar colours: the top bar's to toolbar_container and the status bar, the bottom
     * bar's to the navigation bar.
     */
    public void updateViewPagerLayout() {
        ThemeBuilder.Builder top = getTopBarThemeBuilder();
        if (top != null) {
            top.applyTo(findViewById(R.id.toolbar_container)).build();
        }
        // hasBottomBar is false here, so the bottom bar is themed only in subclasses that say they
        // have one.
        ThemeBuilder.Builder bottom = hasBottomBar() ? getBottomBarThemeBuilder() : null;
        if (bottom != null) {
            bottom.build();
        }
    }

    public void configureTitleView(ViewGroup inViewGroup) { }

    public boolean isTopBarShown() { return true; }

    /**
     * The content draws behind the system bars, so content_container keeps clear of them.
     */
    public void setupContentContainer() {
        View container = findViewById(R.id.content_container);
        // Every view passed to setContentView must contain content_container, or this throws.
        // requestApplyInsets has the insets dispatched again now that the flag is set.
        container.setFitsSystemWindows(true);
        container.requestApplyInsets();
    }

    @Override
    public void setContentView(View view) {
        // The view must be set first so that findViewById can find content_container.
        super.setContentView(view);
        setupContentContainer();
    }
}
