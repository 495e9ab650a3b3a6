package com.norvarel.game.words.cocos;

import android.app.Activity;
import android.app.Application;

import com.norvarel.platform.datatracker.lifecycle.ActivityLifecycleCallbacksAdapter;

/**
 * Tells whether any activity of this process is started: the callback hears true when the first
 * one starts and false when the last one stops.
 */
public class AppVisibilityTracker {

    private static int startedCount = 0;
    private static Callback callback;

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                if (startedCount == 1 && callback != null) {
                    callback.onVisibilityChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                if (startedCount == 0 && callback != null) {
                    callback.onVisibilityChanged(false);
                }
            }
        });
    }

    public static void setCallback(Callback callback) {
        AppVisibilityTracker.callback = callback;
    }

    public interface Callback {
        void onVisibilityChanged(boolean visible);
    }
}
