/*
 * Builds picture-in-picture parameters for MediaActivity, which adds its auto-enter setting before
 * building.
 */
package com.lanmetra.thechurchapp.media;

import android.app.PictureInPictureParams;
import android.util.Rational;

public class PipParamsFactory {
    /**
     * Video plays at 16:9.
     */
    public static PictureInPictureParams.Builder create() {
        return new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
    }
}
