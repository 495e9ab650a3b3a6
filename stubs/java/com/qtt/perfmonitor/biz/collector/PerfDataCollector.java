// Stand-in for the QTT perf-monitor SDK's PerfDataCollector, not served by any registry. Once
// attached it times each activity from create to its first resume and logs the time.
package com.qtt.perfmonitor.biz.collector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.qtt.perfmonitor.Collector;

import java.util.WeakHashMap;

public class PerfDataCollector extends Collector {
    private final WeakHashMap<Activity, Long> createTimes = new WeakHashMap<>();

    public PerfDataCollector(Context context) {
    }

    @Override
    protected void attach(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                createTimes.put(activity, SystemClock.elapsedRealtime());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Long created = createTimes.remove(activity);
                if (created != null) {
                    Log.d("PerfMonitor", activity.getClass().getName() + " shown in "
                            + (SystemClock.elapsedRealtime() - created) + " ms");
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                createTimes.remove(activity);
            }
        });
    }
}
