/*
 * Tracks whether the app counts as active by combining a count of started activities with screen
 * broadcasts. The constructor seeds activityCount by reflection from the activity thread's
 * records, then registers lifecycle callbacks that add one on each start and subtract one on each
 * stop, stamping the stop time. onReceive sets screenLocked from screen-on, screen-off and
 * user-present intents and forwards each one to the optional ScreenListener, and isActive reads
 * both pieces of state.
 */
package com.weltaro.lib;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.mob.tools.MobLog;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.Strings;

import java.util.Map;

/** 监听屏幕开关与解锁广播，并结合activity生命周期判断app是否处于活动状态 */
public class AWScreenReceiver extends BroadcastReceiver {

    private static AWScreenReceiver instance;
    private ScreenListener listener;
    /**
     * True only after a screen-off that arrived within one second of the last activity stop;
     * screen-on and user-present both reset it to false.
     */
    private boolean screenLocked;
    public int activityCount = 0; //进程中打开的activity的数量
    public int previousCount = -1;
    /**
     * Milliseconds from SystemClock.elapsedRealtime, so time spent asleep is included; stays 0
     * until the first onActivityStopped.
     */
    private long lastStopTime = 0; //上次activity停止的时间

    /**
     * Creates the shared instance on the first call from the Application returned by
     * DeviceHelper.getApplication(); later calls return that instance without registering
     * callbacks again.
     */
    public static AWScreenReceiver getInstance() {
        if (instance == null) {
            synchronized (AWScreenReceiver.class) {
                if (instance == null) {
                    instance = new AWScreenReceiver((Application) DeviceHelper.getApplication());
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public AWScreenReceiver(Application app) {
        Object activityThread = DeviceHelper.currentActivityThread();
        try {
            Map<Object, Object> mActivities = (Map<Object, Object>) ReflectHelper.getInstanceField(activityThread,
                    Strings.getString(23));
            // Seeds the count from the map's records not yet stopped, so activities started
            // before registration are included; 0 if the map is null, unchanged if reflection
            // throws.
            int started = 0;
            if (mActivities != null) {
                for (Object record : mActivities.values()) {
                    if (!(Boolean) ReflectHelper.getInstanceField(record, "stopped")) {
                        started++;
                    }
                }
            }
            activityCount = started;
        } catch (Throwable t) {}
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Paired with the increment in onActivityStarted, the count goes back to 0 once
                // every started activity has stopped; for example, one activity started and then
                // stopped moves it from 1 to 0.
                activityCount--;
                lastStopTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public ScreenListener getListener() {
        return listener;
    }

    /** 检测app是否处于活动状态 */
    public boolean isActive() {
        // Example: 2 started activities gives true; 0 activities with screenLocked true (screen
        // turned off just after the last stop) also gives true; 0 with screenLocked false gives
        // false.
        return (screenLocked && activityCount == 0) || activityCount > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenLocked = false;
                if (listener != null) {
                    listener.onScreenOn();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Example: last stop at 5000 ms and screen-off at 5400 ms gives a gap of 400,
                // under 1000, so screenLocked becomes true; screen-off at 7000 ms gives a gap of
                // 2000, so it becomes false.
                if (Math.abs(SystemClock.elapsedRealtime() - lastStopTime) < 1000) {
                    screenLocked = true;
                } else {
                    screenLocked = false;
                }
                if (listener != null) {
                    listener.onScreenOff();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenLocked = false;
                if (listener != null) {
                    listener.onUserPresent();
                }
            }
        } catch (Throwable t) {
            // Any exception from handling the intent or from the listener is logged and swallowed,
            // so it does not propagate out of onReceive.
            MobLog.getInstance().d(t);
        }

    }

    public interface ScreenListener {

        void onScreenOn();

        void onScreenOff();

        void onUserPresent();

    }

}
