package com.norvarel.qu.open.single.utils;

import android.content.Context;

/**
 * Small stored values, kept by group in the app's preferences.
 */
public class PropertyUtil {

    private static final String PREFIX = "q_property_";

    /**
     * The stored value, or null when there is none.
     */
    public static String getProperty(Context context, String group, String key) {
        return context.getSharedPreferences(PREFIX + group, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setProperty(Context context, String group, String key, String value) {
        context.getSharedPreferences(PREFIX + group, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
