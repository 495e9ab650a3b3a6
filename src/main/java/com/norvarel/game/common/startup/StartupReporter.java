/*
 * Sends startup milestones as events on the game_startup topic and holds a shared map of time
 * marks that the pages write and read. Each report method builds a fresh extra-info map and
 * funnels into send, which adds the page and action. The Cocos variants fix the page to
 * Game/CocosGameActivity and add the app id and platform.
 */
package com.norvarel.game.common.startup;

import android.os.SystemClock;

import com.norvarel.platform.datatracker.DataTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Startup events of the launcher, splash and game pages. getDurations() is the shared table of
 * time marks (SystemClock.elapsedRealtime values, as Long) that the pages measure their steps from.
 */
public class StartupReporter {
    /**
     * Threads can put and read marks here without extra locking; a ConcurrentHashMap rejects null
     * keys and values.
     */
    private static final Map<String, Object> durations = new ConcurrentHashMap<>();

    public static Map<String, Object> getDurations() {
        return durations;
    }

    public static void clearDurations() {
        durations.clear();
    }

    /**
     * The launcher is starting in a process that may already be running: the marks of an earlier
     * start no longer apply.
     */
    public static void onWarmStart() {
        durations.clear();
        // After the clear this is the only mark, so steps measured from now on start at the warm
        // start rather than at an earlier launch.
        durations.put("warm_start", SystemClock.elapsedRealtime());
    }

    public static void reportEvent(String page, String action, String eval) {
        // Without a duration the event still carries the key, with 0.
        reportEvent(page, action, eval, 0);
    }

    public static void reportEvent(String page, String action, String eval, long duration) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("eval", eval);
        info.put("duration", duration);
        send(page, action, info);
    }

    public static void reportEventWithDurationAndUrl(String page, String action, String eval, long duration, String url) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("eval", eval);
        info.put("duration", duration);
        info.put("url", url);
        send(page, action, info);
    }

    public static void reportCocosActivity(String appId, String platform, String action) {
        send("Game/CocosGameActivity", action, cocosInfo(appId, platform));
    }

    public static void reportCocosActivityWithDuration(String appId, String platform, String action, long duration) {
        HashMap<String, Object> info = cocosInfo(appId, platform);
        info.put("duration", duration);
        send("Game/CocosGameActivity", action, info);
    }

    public static void reportCocosActivityMessage(String appId, String platform, String action, String message) {
        HashMap<String, Object> info = cocosInfo(appId, platform);
        info.put("message", message);
        send("Game/CocosGameActivity", action, info);
    }

    private static HashMap<String, Object> cocosInfo(String appId, String platform) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("app_id", appId);
        info.put("platform", platform);
        return info;
    }

    private static void send(String page, String action, HashMap<String, Object> info) {
        // Every startup event shares this topic and the android platform; only page, action and
        // the extra info vary.
        DataTracker.newInnoEvent().topic("game_startup").platform("android").page(page).event(action)
                .extendInfo(info).track();
    }
}
