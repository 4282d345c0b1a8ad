package http;

import java.util.ArrayList;
import java.util.List;

/**
 * How a request is sent: its method and headers, and whether its answer is cached.
 */
public class HttpRequest {
    /**
     * Defaults: a GET with no headers, not cached and without a forced refresh.
     */
    public boolean cache;
    public List<HttpHeader> headers = new ArrayList<>();
    public boolean forceRefresh;
    public String method = "GET";
}
