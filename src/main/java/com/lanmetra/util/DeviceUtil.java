/*
 * A device counts as a tablet when its smallest screen width is at least 600 dp, whatever its
 * orientation.
 */
package com.lanmetra.util;

import com.lanmetra.thechurchapp.TheChurchApp;

public class DeviceUtil {
    public static boolean isTablet() {
        return TheChurchApp.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
