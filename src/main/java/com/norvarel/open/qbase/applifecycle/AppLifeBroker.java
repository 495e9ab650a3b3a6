package com.norvarel.open.qbase.applifecycle;

import android.app.Activity;

import com.norvarel.platform.datatracker.lifecycle.ActivityLifecycleCallbacksAdapter;
import com.norvarel.platform.log.Logger;

/**
 * Follows the activities of the process and notes when the app goes to the foreground (first
 * activity started) and to the background (last one stopped).
 */
public class AppLifeBroker extends ActivityLifecycleCallbacksAdapter {
    private static final String TAG = "AppLifeBroker";
    private static final AppLifeBroker INSTANCE = new AppLifeBroker();
    private int startedCount;

    public static AppLifeBroker getInstance() {
        return INSTANCE;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        if (startedCount++ == 0) {
            Logger.info(TAG, "app to foreground: " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        if (--startedCount == 0) {
            Logger.info(TAG, "app to background: " + activity.getClass().getSimpleName());
        }
    }
}
