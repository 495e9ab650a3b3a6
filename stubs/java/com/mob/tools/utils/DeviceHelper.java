// Stand-in for MobTools' DeviceHelper, not served by any registry: only the members this app
// calls. Both read the running process's android.app.ActivityThread by reflection.
package com.mob.tools.utils;

import android.content.Context;

import java.lang.reflect.Method;

public class DeviceHelper {

    public static Object currentActivityThread() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentActivityThread");
            return method.invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Context getApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Context) method.invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
