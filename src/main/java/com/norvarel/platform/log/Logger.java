package com.norvarel.platform.log;

import android.util.Log;

/**
 * The app's log. Errors are always written; log, debug and info only once {@link #setDebug}
 * turned debug logging on.
 */
public class Logger {

    private static final String DEFAULT_TAG = "Norvarel";

    private static volatile boolean debug = false;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void log(String msg) {
        log(DEFAULT_TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
