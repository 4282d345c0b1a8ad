/*
 * How ApiClient.postFeed reports a feed: loaded with its status and staleness, failed, or
 * unchanged (304).
 */
package com.lanmetra.thechurchapp.api;

import java.util.Map;

public interface FeedCallback {
    void FeedLoaded(String feed, int statusCode, Map<String, String> headers, boolean isStale);

    void FeedLoadError(Exception error);

    void FeedNotModified(String feed, Map<String, String> headers);
}
