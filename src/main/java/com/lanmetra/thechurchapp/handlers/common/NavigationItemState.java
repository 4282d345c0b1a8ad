/*
 * Keys for the map in NavigationItemStates; loading is the only state.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum NavigationItemState {
    LOADING
}
