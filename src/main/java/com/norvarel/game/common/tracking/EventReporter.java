/*
 * Sends page and custom events, each with a page name and an extra-info map. Show times are keyed
 * by page name only, so two open instances of one page share a single entry.
 */
package com.norvarel.game.common.tracking;

import android.app.Activity;
import android.os.SystemClock;

import com.norvarel.platform.datatracker.DataTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Page and custom events of the app. A page's stay time runs from trackPageShow to the matching
 * trackPageLeave.
 */
public class EventReporter {
    private static final Map<String, Long> pageShowTimes = new HashMap<>();

    public static void trackPageShow(String page, String url) {
        synchronized (pageShowTimes) {
            // A second show of the same page before its leave overwrites the earlier time.
            pageShowTimes.put(page, SystemClock.elapsedRealtime());
        }
        HashMap<String, Object> info = new HashMap<>();
        info.put("url", url);
        send(page, "page_show", info);
    }

    public static void trackPageLeave(String page, String url) {
        Long shownAt;
        synchronized (pageShowTimes) {
            shownAt = pageShowTimes.remove(page);
        }
        HashMap<String, Object> info = new HashMap<>();
        info.put("url", url);
        // A leave with no stored show time, such as a second leave for the same page, is sent
        // without a duration.
        if (shownAt != null) {
            // elapsedRealtime keeps counting through deep sleep, so the stay includes time the
            // device slept.
            info.put("duration", SystemClock.elapsedRealtime() - shownAt);
        }
        send(page, "page_leave", info);
    }

    public static void reportPageEvent(Activity activity, String event, String page, String url) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("url", url);
        send(page, event, info);
    }

    public static void track2(String page, String action, String eval, Map<String, ?> ext) {
        HashMap<String, Object> info = new HashMap<>();
        if (ext != null) {
            info.putAll(ext);
        }
        // eval is put after ext, so an "eval" key inside ext is overwritten.
        info.put("eval", eval);
        send(page, action, info);
    }

    private static void send(String page, String event, HashMap<String, Object> info) {
        DataTracker.newInnoEvent().platform("android").page(page).event(event).extendInfo(info).track();
    }
}
