package com.lanmetra.util;

public class HttpStatusUtil {
    /**
     * Anything but 2xx and 3xx, including -1 for no answer.
     */
    public static boolean isError(int status) { return status < 200 || status >= 400; }

    /**
     * 401 and 403 both count as auth errors.
     */
    public static boolean isAuthError(int status) { return status == 401 || status == 403; }

    /**
     * The url to play a downloaded file from: a local path becomes a file url, and a url stays.
     */
    public static String getDownloadedUrl(String path) { return path.startsWith("/") ? "file://" + path : path; }
}
