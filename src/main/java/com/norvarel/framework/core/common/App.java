package com.norvarel.framework.core.common;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own.
 */
public class App {

    public static boolean debug = false;

    private static Application application;

    public static void setApplicationContext(Application app) {
        application = app;
    }

    public static Context get() {
        return application;
    }

    public static boolean isDebug() {
        return debug;
    }
}
