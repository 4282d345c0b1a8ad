package com.lanmetra.thechurchapp.handlers.common;

import java.util.Map;

/**
 * The navigation item an app shows in each of its states.
 */
public class NavigationItemStates {
    private Map<NavigationItemState, NavigationItem> states;

    public NavigationItem getNavigationItemForState(NavigationItemState state) {
        // No map and no entry for the state both give null.
        return states != null ? states.get(state) : null;
    }
}
