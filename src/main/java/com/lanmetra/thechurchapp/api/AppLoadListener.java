/*
 * Passed to ApplicationInstance.load by AppApi.loadApp; it reports a changed instance, or a load
 * error with its stage.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

public interface AppLoadListener {
    void onAppInstanceChanged(ApplicationInstance appInstance);

    void onAppLoadError(ApplicationInstance appInstance, AppLoadContext appLoadContext, Exception e);
}
