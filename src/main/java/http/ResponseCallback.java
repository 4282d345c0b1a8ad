/*
 * Receives a response's bytes, status, headers and cache flags, or its failure.
 */
package http;

import java.util.Map;

public interface ResponseCallback {
    void onResponse(byte[] data, int status, Map<String, String> headers, boolean isStale, boolean fromCache);

    void onFailure(Exception e);
}
