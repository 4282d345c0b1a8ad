// Stand-in for ExoPlayer's HttpDataSource: its factory with default request properties.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public interface HttpDataSource {
    interface Factory extends DataSource.Factory {
        RequestProperties getDefaultRequestProperties();
    }

    class RequestProperties {
        final Map<String, String> map = new HashMap<>();

        public void set(String name, String value) { map.put(name, value); }
    }
}
