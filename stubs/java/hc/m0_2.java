// Stand-in for ExoPlayer's Util (obfuscated name kept): the user agent and the content type of a file name.
package hc;

import android.content.Context;
import android.os.Build;
import java.util.Locale;

public class m0_2 {
    public static String k0(Context c, String name) {
        String v;
        try {
            v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            v = "?";
        }
        return name + "/" + v + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    public static int m0(String fileName) {
        String f = fileName.toLowerCase(Locale.ROOT);
        return f.endsWith(".mpd") ? 0 : f.matches(".*\\.isml?(/manifest.*)?") ? 1 : f.endsWith(".m3u8") ? 2 : 3;
    }
}
