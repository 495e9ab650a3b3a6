package com.norvarel.game.words.cocos;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether any activity of this process is started: the callback hears true when the first
 * one starts and false when the last one stops.
 */
public class AppVisibilityTracker {

    private static int startedCount = 0;
    private static Callback callback;

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                if (startedCount == 1 && callback != null) {
                    callback.onVisibilityChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                if (startedCount == 0 && callback != null) {
                    callback.onVisibilityChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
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
