/*
 * Names the loading stage that failed, passed to onAppLoadError.
 */
package com.lanmetra.thechurchapp.dataObjects;

public enum AppLoadContext {
    Setup,
    Structure,
    Session
}
