package com.lanmetra.thechurchapp.handlers.common;

/**
 * Something the main screen can navigate to.
 */
public interface NavigationTarget {
}
