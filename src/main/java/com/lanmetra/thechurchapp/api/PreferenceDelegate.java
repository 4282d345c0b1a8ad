/*
 * Answers, for a given MediaSet, whether it is preferred.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

public interface PreferenceDelegate {
    boolean prefers(MediaSet mediaSet);
}
