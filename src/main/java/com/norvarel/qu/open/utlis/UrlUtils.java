package com.norvarel.qu.open.utlis;

import java.util.HashSet;
import java.util.Set;

/**
 * The addresses loaded by the app's web views that are still open; a page removes its own
 * address when it closes.
 */
public class UrlUtils {

    private static final Set<String> URLS = new HashSet<>();

    public static synchronized void addUrl(String url) {
        if (url != null) {
            URLS.add(url);
        }
    }

    public static synchronized boolean isUrlExists(String url) {
        return url != null && URLS.contains(url);
    }

    public static synchronized void removeUrl(String url) {
        URLS.remove(url);
    }
}
