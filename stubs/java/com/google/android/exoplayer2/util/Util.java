// Stand-in for ExoPlayer's Util: the user agent and the content type of a file name.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;
import java.util.Locale;

public class Util {
    public static String getUserAgent(Context context, String applicationName) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "?";
        }
        // Ends at the Android release, without the ExoPlayerLib part that ExoPlayer appends.
        return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        return name.endsWith(".mpd") ? 0 : name.matches(".*\\.isml?(/manifest.*)?") ? 1 : name.endsWith(".m3u8") ? 2 : 3;
    }
}
