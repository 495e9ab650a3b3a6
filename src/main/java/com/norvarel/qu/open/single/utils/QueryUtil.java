/*
 * Turns the query of a page address into a Bundle of decoded strings, all inside parse; getBundle
 * only returns what parse built. An empty address, or one without '?', gives a null bundle rather
 * than an empty one.
 */
package com.norvarel.qu.open.single.utils;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The query parameters of a page address, as String extras.
 */
public class QueryUtil {

    private final Bundle bundle;

    private QueryUtil(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * "https://h/p?a=1&b=x%20y#f" gives a=1, b="x y".
     */
    public static QueryUtil parse(String url) {
        if (TextUtils.isEmpty(url)) {
            return new QueryUtil(null);
        }
        int start = url.indexOf('?');
        if (start == -1) {
            return new QueryUtil(null);
        }
        // The query starts after the first '?' and stops before the first '#'.
        String query = url.substring(start + 1);
        int end = query.indexOf('#');
        if (end != -1) {
            query = query.substring(0, end);
        }
        Bundle bundle = new Bundle();
        for (String pair : query.split("&")) {
            if (TextUtils.isEmpty(pair)) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Only the first '=' splits a pair: "a=b=c" gives a="b=c" and "flag" gives flag="". A
            // repeated key keeps its last value.
            String key = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            bundle.putString(Uri.decode(key), Uri.decode(value));
        }
        return new QueryUtil(bundle);
    }

    /**
     * The parameters, or null when the address has no query.
     */
    public Bundle getBundle() {
        return bundle;
    }
}
