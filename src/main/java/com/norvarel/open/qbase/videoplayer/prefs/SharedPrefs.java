/*
 * Wraps one private preferences file for simple boolean and string settings. Each call looks the
 * file up again through the application context, and every write is applied without waiting for
 * the disk.
 */
package com.norvarel.open.qbase.videoplayer.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvarel.framework.core.common.App;

/**
 * The base library's own preferences file, reached through the application context. An unset
 * string reads as "".
 */
public class SharedPrefs {
    private static final String NAME = "qbase_prefs";

    private static SharedPreferences prefs() {
        return App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory copy at once, so a following getBoolean sees the value
        // before the write reaches storage.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
