package com.lanmetra.thechurchapp.handlers.common;

/**
 * A handler's top bar when it is not the plain one.
 */
public enum TopBarStyle {
    /**
     * The plain bar has no constant of its own.
     */
    TRANSPARENT,
    HIDDEN
}
