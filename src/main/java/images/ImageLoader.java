/*
 * Starts a drawable load of a URL from a given Glide request manager.
 */
package images;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public class ImageLoader {
    public static RequestBuilder<Drawable> load(String url, RequestManager requests) { return requests.load(url); }
}
