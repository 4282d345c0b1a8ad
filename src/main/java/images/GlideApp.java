/*
 * Gives a Glide request manager tied to the given activity's lifecycle.
 */
package images;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class GlideApp {
    public static RequestManager with(Activity activity) { return Glide.with(activity); }
}
