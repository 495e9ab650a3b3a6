package com.norvarel.qu.open.utlis;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.norvarel.platform.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * The addresses loaded by the app's web views that are still open (a page removes its own
 * address when it closes), and the addresses the web views leave to other apps.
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

    /**
     * Addresses other than http(s) (payment apps, app schemes) open in the app that handles them;
     * true when the url is such an address, which the web view then does not load. A failure is
     * logged under the caller's tag.
     */
    public static boolean openInOtherApp(Context context, String tag, String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Logger.error(tag, "no app for " + url + ": " + e);
        }
        return true;
    }
}
