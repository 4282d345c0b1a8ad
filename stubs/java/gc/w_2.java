// Stand-in for ExoPlayer's HttpDataSource (obfuscated name kept): its factory with default request properties.
package gc;

import java.util.HashMap;
import java.util.Map;

public interface w_2 {
    interface a_2 extends j_2.a_2 {
        RequestProperties c();
    }

    class RequestProperties {
        final Map<String, String> map = new HashMap<>();

        public void b(String name, String value) { map.put(name, value); }
    }
}
