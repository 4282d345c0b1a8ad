// Stand-in for androidx data binding's DataBindingUtil (runtime not served): sets the layout, returns no binding.
package androidx.databinding;

import android.app.Activity;

public class DataBindingUtil {
    public static <T extends ViewDataBinding> T setContentView(Activity a, int layoutId) {
        a.setContentView(layoutId);
        // Returns null here, unlike data binding, which returns the generated binding for the
        // layout.
        return null;
    }
}
