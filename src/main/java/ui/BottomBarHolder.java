/*
 * Joins a BottomNavigationView to a list of navigation items. A tab click comes back through the
 * view's listener to selectNavigationItem, which records the index and swaps that item's handler
 * fragment into the activity's viewPager container. Selecting in code also moves the view's
 * highlight, and the selectedIndex check stops the listener's call back from repeating the work.
 * setNavigationItems must run before any tab can be selected, and release detaches the listener
 * and resets each handler's fragment.
 */
package ui;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the main screen: the tab bar in bottom_tabbar, and the selected tab's fragment in
 * viewPager, laid out by the activity for that tab.
 */
public class BottomBarHolder {
    private final BaseActivity activity;
    private final BottomNavigationView bottomNavigationView;
    private List<NavigationItem> navigationItems;
    /**
     * -1 means no tab is selected; it is reset whenever the items change, so selecting the same
     * index after new items still swaps the fragment.
     */
    private int selectedIndex = -1;

    public BottomBarHolder(Activity activity, View root) {
        // The cast needs a BaseActivity; any other activity throws here.
        this.activity = (BaseActivity) activity;
        this.bottomNavigationView = root.findViewById(R.id.bottom_tabbar);
        bottomNavigationView.setOnItemSelectedListener(this::selectNavigationItem);
    }

    public BottomNavigationView getBottomNavigationView() { return bottomNavigationView; }

    /**
     * One tab per item, with the given one selected (the first when out of range).
     */
    public void setNavigationItems(List<NavigationItem> items, int selected) {
        navigationItems = items;
        // Cleared so the selection below is not dropped as a repeat of the old index.
        selectedIndex = -1;
        List<String> titles = new ArrayList<>();
        for (NavigationItem item : items != null ? items : new ArrayList<NavigationItem>()) {
            titles.add(item.getTitle() != null ? item.getTitle() : "");
        }
        bottomNavigationView.setItems(titles);
        if (!titles.isEmpty()) {
            // With three tabs, selected 5 becomes 0; this call fires the listener, which shows
            // that tab's fragment, and an empty list selects nothing.
            bottomNavigationView.setSelectedItemId(selected >= 0 && selected < titles.size() ? selected : 0);
        }
    }

    /**
     * Shows the tab's fragment; selecting the selected tab again does nothing.
     */
    public void selectNavigationItem(int index) {
        if (navigationItems == null || index < 0 || index >= navigationItems.size() || index == selectedIndex) {
            return;
        }
        // Set before moving the view's highlight, because setSelectedItemId calls back here and
        // this index check ends that nested call.
        selectedIndex = index;
        if (bottomNavigationView.getSelectedItemId() != index) {
            bottomNavigationView.setSelectedItemId(index);
        }
        Fragment fragment = getFragment(index);
        if (fragment != null && !activity.isDestroyed()) {
            // Runs synchronously and is allowed after state is saved, so the fragment is in place
            // before updateViewPagerLayout is called.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.viewPager, fragment).commitNowAllowingStateLoss();
            activity.updateViewPagerLayout();
        }
    }

    public int getSelectedIndex() { return selectedIndex; }

    public Fragment getFragment(int index) {
        NavigationHandler handler = navigationItems != null && index >= 0 && index < navigationItems.size()
                ? navigationItems.get(index).getNavigationHandler() : null;
        return handler != null ? handler.getFragment() : null;
    }

    public NavigationItem getCurrentNavigationItem() {
        return navigationItems != null && selectedIndex >= 0 && selectedIndex < navigationItems.size() ? navigationItems.get(selectedIndex) : null;
    }

    /**
     * Lets go of the tabs; their handlers make new fragments next time.
     */
    public void release() {
        bottomNavigationView.setOnItemSelectedListener(null);
        if (navigationItems != null) {
            for (NavigationItem item : navigationItems) {
                if (item.getNavigationHandler() != null) {
                    item.getNavigationHandler().resetFragment();
                }
            }
        }
        navigationItems = null;
    }
}
