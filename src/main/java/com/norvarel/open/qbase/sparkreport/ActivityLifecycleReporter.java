package com.norvarel.open.qbase.sparkreport;

import android.app.Activity;

import com.norvarel.platform.datatracker.lifecycle.ActivityLifecycleCallbacksAdapter;

/**
 * Starts the cold-start report when the first activity of the process starts.
 */
public class ActivityLifecycleReporter extends ActivityLifecycleCallbacksAdapter {

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        if (!ColdStartReporter.isStarted()) {
            ColdStartReporter.startReport(activity.getApplicationContext());
        }
    }
}
