// Stand-in for ExoPlayer's MediaSource (obfuscated name kept): a source is only its Uri; every factory returns () -> uri.
package lb;

import android.net.Uri;

public interface u_2 {
    Uri uri();
}
